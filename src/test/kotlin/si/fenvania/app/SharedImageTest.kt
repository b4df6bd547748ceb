/*
 * Renders two SharedImage composables with a token from a real login to the Stubs servers. The
 * first shows a JPEG just stored through uploadMedia. The second points at another file name in
 * the same folder, which was never uploaded. The test passes when the first image exposes its
 * content description and the second shows the retry button "Osveži fotografijo", each within ten
 * seconds.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// A stored photo shows through a signed link; one that is not there offers a retry.
@RunWith(RobolectricTestRunner::class)
class SharedImageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        // Resetting before each test means the only stored file is the one uploaded below.
        Stubs.start().reset()
    }

    @Test
    fun storedPhotoShowsAndAMissingOneOffersRetry() {
        val api = SupabaseApi()
        val auth = runBlocking { "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token }
        // A blank 64×48 bitmap compressed to JPEG in memory; only its upload matters, not its
        // pixels.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // uploadMedia returns the stored path; its part before the first slash is reused as the
        // folder of the second image.
        val path = runBlocking { api.uploadMedia(auth, jpeg) }
        compose.setContent {
            SharedImage(api, auth, path, description = "Ulov")
            SharedImage(api, auth, path.substringBefore('/') + "/00000000-0000-4000-8000-000000000000.jpg", description = "Manjka")
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Ulov").fetchSemanticsNodes().isNotEmpty() }
        // assertExists throws while the button is absent; runCatching turns that into the boolean
        // waitUntil polls.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Osveži fotografijo").assertExists() }.isSuccess }
    }
}
