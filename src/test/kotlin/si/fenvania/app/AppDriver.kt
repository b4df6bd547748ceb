package si.fenvania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.allViews
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

// The screen as a user sees it, to target/<name>.png.
fun ComposeTestRule.shot(name: String): Bitmap = onRoot().captureToImage().asAndroidBitmap().also { image ->
    File("target/$name.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

// Answers the picker the app started last (a photo, a screenshot, a ZIP) with this file, as a user's pick.
fun AndroidComposeTestRule<*, out ComponentActivity>.pick(file: File) {
    waitForIdle()
    runOnUiThread {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

// A catch of the given account on Blejsko jezero (or the seed water lakeId), published to the public journal; its id.
fun publishCatch(email: String, password: String, species: String, caughtAt: String, lakeId: String = "1"): String = runBlocking {
    val api = SupabaseApi()
    val auth = "Bearer " + api.login(Credentials(email, password)).access_token.orEmpty()
    val fields = mapOf("lake_id" to lakeId, "caught_at" to caughtAt, "fish_species" to species, "weight_kg" to "2.5")
        .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
    val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
    val id = api.saveCatch(auth, fields, photo).getValue("id").toString()
    api.v1221(auth, "publish", mapOf("catch_id" to id))
    id
}

// The steps every job through MainActivity begins with: past the location question, the login form, the terms.
class AppDriver(val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    // A device creates the manifest's content providers when the app starts; Robolectric 4.18.1 installs none, so the
    // declared androidx.startup provider is created here, before the rule starts MainActivity. It initialises what its
    // meta-data names (WorkManager).
    init {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "si.fenvania.app.androidx-startup")
    }

    // The osmdroid view in the activity's views, while the map home shows.
    fun map(): RetainedMapView? = compose.activity.window.decorView.allViews.filterIsInstance<RetainedMapView>().firstOrNull()

    fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun start() {
        compose.onNodeWithText("Nadaljuj brez lokacije").performClick()
        waitFor("Pozabljeno geslo")
    }

    fun logIn(email: String, password: String) {
        compose.onNodeWithText("E-pošta").performTextInput(email)
        compose.onNodeWithText("Geslo").performTextInput(password)
        compose.onAllNodes(hasText("Prijava"))[1].tap()
    }

    // Both documents ticked, then the map home.
    fun acceptTerms() {
        waitFor("Pred nadaljevanjem")
        compose.onAllNodes(isToggleable())[0].tap()
        compose.onAllNodes(isToggleable())[1].tap()
        compose.onNodeWithText("Sprejmem").tap()
        waitFor("Zemljevid voda")
    }

    // Past the first-steps hints ("Prvi koraki") that open on the map home after a sign-in.
    fun skipHints() {
        waitFor("Preskoči")
        compose.onNodeWithText("Preskoči").performClick()
    }

    // From the map home's "Meni" to account settings.
    fun openAccount() {
        compose.onNodeWithText("Meni").performClick()
        compose.onNodeWithText("Urejanje računa").performClick()
        waitFor("Nastavitve računa")
    }

    // From the start to the map home, signed in as a seed user (user@… or admin@fenvania.test).
    fun signIn(email: String = "user@fenvania.test", password: String = "Ribic-geslo-1") {
        start()
        logIn(email, password)
        acceptTerms()
    }
}
