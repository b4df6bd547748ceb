/*
 * Routes one SupabaseApi to the home server by passing it runtime settings in home mode, then
 * checks that both paths list the same waters.
 */
package si.fenvania.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The app's HomeApi (backend_mode "home") against the home server stand-in, which shares the Supabase stand-in's data.
@RunWith(RobolectricTestRunner::class)
class HomeStandInTest {
    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun homeServerAcceptsTheLoginAndServesTheSameWaters() = runBlocking {
        val direct = SupabaseApi()
        val auth = "Bearer " + direct.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
        val home = direct.routed(RuntimeSettings(backend_mode = "home", home_api_url = "https://home.fenvania.test"))
        assertTrue(home is HomeApi)
        // The home address is probed with the token issued by the Supabase login, not with one of
        // its own.
        direct.testHome(auth, "https://home.fenvania.test")
        val waters = direct.lakes(auth)
        assertEquals(listOf("Blejsko jezero", "Ljubljanica", "Sava Bohinjka"), waters.map { it.name })
        // The routed instance has to return a list equal, element by element and in the same
        // order, to the direct one.
        assertEquals(waters, home.lakes(auth))
    }
}
