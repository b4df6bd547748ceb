/*
 * Tests MainActivity's catch photo features on a 400×800 dp screen. One test makes a newly picked
 * photo the cover in the gallery editor; the other builds a share card and shares it.
 * catchWithPhoto seeds one catch with a generated JPEG before sign-in, and jpeg writes
 * single-colour images into the activity's cache directory, both to upload and to pick. catchRow
 * reads the stored row from the server's table, so asserts check what was saved rather than what
 * is shown. The share test inspects the chooser intent that Robolectric records instead of
 * starting another app.
 */
package si.fenvania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs

// The catch photo jobs as a user meets them on a 400×800 dp screen, against the stand-ins.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class PhotoJobsTest {
    /**
     * Reset at construction so each test's seeded catch is the only one on the server.
     */
    private val stubs = Stubs.start().also { it.reset() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    /**
     * Writes a single-colour bitmap as a JPEG at quality 90. The file lives in compose.activity's
     * cache directory, so this can only be called once the activity exists.
     */
    private fun jpeg(name: String, width: Int, height: Int, color: Int): File =
        File(compose.activity.cacheDir, name).apply {
            outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

    // A catch of the seed user with one photo, saved as the catch form saves it.
    private fun catchWithPhoto(): Int = runBlocking {
        // A new client and login for each call; the token is used only for this save.
        val api = SupabaseApi()
        val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
        val fields = mapOf("lake_id" to "1", "caught_at" to "2024-06-01T06:30:00Z", "fish_species" to "Krap")
            .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        // getValue throws if the response has no "id", which fails the test before any UI step.
        api.saveCatch(auth, fields, MultipartBody.Part.createFormData("image", "fish.jpg", jpeg("first.jpg", 80, 60, 0xff3366aa.toInt()).readBytes().toRequestBody("image/jpeg".toMediaType())))
            .getValue("id")
    }



    /**
     * first throws if no row has the id, so a missing catch fails at once.
     */
    private fun catchRow(id: Int) = stubs.supabase.project.rows("rd_catches").first { it["id"].asInt == id }

    @Test
    fun aPickedPhotoIsMadeTheCoverInTheGalleryEditorAndSaved() {
        val id = catchWithPhoto()
        // The cover path before editing is kept to compare against the saved gallery.
        val first = catchRow(id)["photo_path"].asString
        app.signIn()
        compose.onNodeWithText("Moj dnevnik").performClick()
        app.waitFor("Uredi galerijo")
        compose.onNodeWithText("Uredi galerijo").tap()
        app.waitFor("Naslovna fotografija 1")
        // Its size and colour differ from the first image, so the editor sees a new photo rather
        // than a duplicate.
        val second = jpeg("second.jpg", 120, 60, 0xff22aa44.toInt())
        compose.onNodeWithText("Dodaj fotografije").tap()
        compose.pick(second)
        app.waitFor("Fotografija 2")
        // The same photo again is refused.
        compose.onNodeWithText("Dodaj fotografije").tap()
        compose.pick(second)
        app.waitFor("Fotografija je že dodana.")
        compose.shot("gallery-editor")
        // Index 1 is the second photo's "Glavna" button; pressing it makes the picked photo the
        // cover.
        compose.onAllNodes(hasText("Glavna"))[1].tap()
        compose.waitForIdle()
        // Save can stay disabled for a while after the change, so the test waits up to 20 s for an
        // enabled "Shrani" before tapping it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Shrani") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Shrani").tap()
        // This polls the server until the row's photo list holds both photos.
        compose.waitUntil(30_000) { catchRow(id).getAsJsonArray("photos134")?.size() == 2 }
        // The picked photo is the cover, so it is the catch's photo now, and the first one follows it.
        val photos = catchRow(id).getAsJsonArray("photos134").map { it.asJsonObject["photo_path"].asString }
        assertEquals(listOf(catchRow(id)["photo_path"].asString, first), photos)
        // The new cover path must differ from the original, so the cover really changed.
        assertNotEquals(first, photos[0])
    }

    @Test
    fun aPreparedShareCardIsShared() {
        catchWithPhoto()
        app.signIn()
        compose.onNodeWithText("Moj dnevnik").performClick()
        app.waitFor("Uredi galerijo")
        compose.onNodeWithText("Deli").tap()
        app.waitFor("Ustvari kartico za souporabo")
        compose.onNodeWithText("Ustvari kartico za souporabo").performClick()
        // "Pripravi" builds the card; the ready notice must appear before sharing is possible.
        compose.onNodeWithText("Pripravi").tap()
        app.waitFor("Kartica je pripravljena.")
        compose.shot("share-card")
        compose.onNodeWithText("Deli kartico").tap()
        // Robolectric records started activities instead of launching them, so the test polls
        // until the chooser is recorded.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Compared as one list, so a failure shows the chooser action, send action and MIME type
        // together.
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "image/jpeg"), listOf(chooser.action, send.action, send.type))
        // The shared card is the file the FileProvider serves from the share folder.
        val card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // File.length returns 0 for a file that does not exist, so this check fails both for a
        // missing card and for an empty one.
        assertTrue(File(compose.activity.cacheDir, "rd-share1224/" + card.lastPathSegment).length() > 0)
    }
}
