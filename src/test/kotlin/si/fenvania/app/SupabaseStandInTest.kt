package si.fenvania.app

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The app's SupabaseApi, with its own URL and key, against the stand-in (stubs/).
@RunWith(RobolectricTestRunner::class)
class SupabaseStandInTest {
    @Before
    fun startStandIns() {
        // Before any client is built: a client takes the trust store that is set when it is built.
        Stubs.start().reset()
    }

    @Test
    fun seedUserSignsInSavesRowsAndSignsAPhoto() = runBlocking {
        val api = SupabaseApi()
        val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
        assertEquals("Ribič Jure", api.nickname(auth))

        api.favorite1222(auth, 2, true)
        assertEquals(listOf(2), api.favorites1222(auth))

        val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val path = api.uploadMedia(auth, photo)
        val url = api.sharedPhotoUrl(auth, path, "rd-media")
        val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(photo, bytes)
    }
}
