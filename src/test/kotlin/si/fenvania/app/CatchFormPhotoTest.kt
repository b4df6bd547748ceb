package si.fenvania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs

// The catch form's photo jobs on a 400×800 dp screen: the form composed as MapHome composes it, its photo picked
// through the picker it launches, against the stand-ins.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class CatchFormPhotoTest {
    private val stubs = Stubs.start().also { it.reset() }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Lazy, because configureLocal needs the activity, which the rule creates only once the test
     * runs.
     */
    private val service by lazy { SupabaseApi().apply { configureLocal(compose.activity) } }
    /**
     * Logs the seed user in the first time a test uses the token; a missing access token becomes
     * an empty string.
     */
    private val token by lazy { runBlocking { service.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token.orEmpty() } }

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // Picks a landscape photo through the form's "Galerija" button.
    private fun pickPhoto() {
        val file = File(compose.activity.cacheDir, "landscape.jpg").apply {
            // A 160×90 picture is wider than tall, which the rotation test relies on.
            outputStream().use { Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366aa.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        compose.onNodeWithText(" Galerija").tap()
        compose.waitForIdle()
        // The intent the gallery button started; answering it with RESULT_OK and the file's URI
        // acts as the user's pick.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        waitFor("Fotografija je izbrana.")
    }


    @Test
    fun aPhotoTurnedRightIsAppliedFromTheEditor() {
        compose.setContent { V1Dashboard(service, compose.activity, token, Lake(1, "Blejsko jezero"), service) {} }
        pickPhoto()
        compose.onNodeWithText("Uredi").tap()
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Izrez fotografije")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Zavrti desno").tap()
        compose.waitForIdle()
        compose.shot("photo-editor")
        compose.onNodeWithText("Uporabi spremembe").performScrollTo()
        compose.shot("photo-editor-apply")
        compose.onNodeWithText("Uporabi spremembe").performClick()
        waitFor("Fotografija je pripravljena.")
        // The photo the form holds now is the edited copy, turned upright.
        val edited = File(compose.activity.cacheDir, "rd-edit134").listFiles()!!.single().readBytes()
        // A bounds-only decode reads width and height without building the bitmap. A 160×90 photo
        // turned right becomes 90×160, so the height must exceed the width.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(edited, 0, edited.size, it) }
        assertTrue(size.outHeight > size.outWidth)
    }

    @Test
    fun savingACatchShowsTheUploadProgressAndStoresThePhotoFeatures() {
        // The save waits here until the progress has been seen.
        val seen = CompletableDeferred<Unit>()
        // Delegates every Api call to service except saveCatch, which performs the real save and
        // then suspends until seen is completed.
        val api = object : Api by service {
            override suspend fun saveCatch(auth: String, fields: Map<String, RequestBody>, image: MultipartBody.Part) =
                service.saveCatch(auth, fields, image).also { seen.await() }
        }
        compose.setContent { V1Dashboard(api, compose.activity, token, Lake(1, "Blejsko jezero"), service) {} }
        pickPhoto()
        // The comparison runs through the model asset, so it reaches the stand-in.
        waitFor("Ni primerljivih objav")
        compose.onNodeWithText("Vrsta").performTextInput("Krap")
        compose.onNodeWithText("Zemljepisna širina").performTextInput("46.36")
        compose.onNodeWithText("Zemljepisna dolžina").performTextInput("14.09")
        compose.onNodeWithText("Shrani ulov").tap()
        // Because the save is held open after the upload, the full progress text stays on screen
        // long enough to be found.
        waitFor("Nalaganje fotografije · 100 %")
        // Releases the held save, so the form can go on to report success.
        seen.complete(Unit)
        waitFor("Ulov je shranjen.")
        compose.waitUntil(30_000) { stubs.supabase.project.rows("rd_catch_features").isNotEmpty() }
        // single() also proves that exactly one catch was saved.
        val id = stubs.supabase.project.rows("rd_catches").single()["id"].asInt
        val features = stubs.supabase.project.rows("rd_catch_features").single()
        assertEquals(id, features["catch_id"].asInt)
        // The stored features for the photo are an array of 1024 values.
        assertEquals(1024, features.getAsJsonArray("features").size())
    }

    // The upload reports how far it is while it sends, not only at its end.
    @Test
    fun aPhotoUploadReportsProgressBeforeItEnds() {
        val auth = "Bearer $token"
        val sent = mutableListOf<Long>()
        // journalOwner134 supplies the path prefix; the callback records the sent byte count at
        // every report.
        service.uploadMediaPhoto134(auth, runBlocking { service.journalOwner134(auth) } + "/large.jpg", ByteArray(40_000)) { done, _ -> sent += done }
        // For a 40 000-byte body, the first report arrives at 16 384 bytes and the last at 40 000,
        // so progress is reported before the upload ends.
        assertEquals(listOf(16_384L, 40_000L), listOf(sent.first(), sent.last()))
    }
}
