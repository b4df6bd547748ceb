package si.fenvania.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// Registration through the app's own register call: the server refuses an account without both consents.
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var stubs: Stubs

    @Before
    fun startStandIns() {
        stubs = Stubs.start()
        stubs.reset()
    }

    @Test
    fun registrationNeedsBothConsentsAndGivesASession() = runBlocking {
        val api = SupabaseApi()
        try {
            // Reaching fail() would mean the account was accepted with a single consent, so the
            // test requires the IllegalArgumentException below.
            api.register(Credentials("nov@fenvania.test", "Novo-geslo-1", terms_accepted = true)); fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("Sprejmi pogoje in potrdi seznanitev s politiko zasebnosti.", e.message)
        }
        val token = api.register(Credentials("nov@fenvania.test", "Novo-geslo-1", true, true))
        assertEquals("nov@fenvania.test", api.accountEmail("Bearer ${token.access_token}"))
    }
}
