package si.fenvania.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File

// The account tools in account settings' help section (AccountTools1222): a user's problem report with its
// screenshot, and for an admin the received reports and the ranking of active users with their published catches.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountToolsJobsTest {
    /**
     * Started and reset when the class is instantiated, which JUnit does for each test and before
     * the rule launches the activity, so every test starts from the seed data.
     */
    private val stubs = Stubs.start().also { it.reset() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    @Test
    fun aProblemReportWithAScreenshotIsFiledThroughTheEdgeFunctions() {
        val screenshot = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "screen.jpg")
        // A 64×48 blue bitmap compressed to JPEG in the app cache, so the picker can be answered
        // with a real file URI.
        screenshot.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        app.signIn()
        app.openAccountHelp()
        compose.onNodeWithText("Prijavi težavo").tap()
        compose.onNodeWithText("Opiši težavo").performTextInput("Karta se ne osveži po prijavi.")
        compose.onNodeWithText("Galerija", substring = true).tap()
        // Answers the gallery picker that the tap above started with the generated file.
        compose.pick(screenshot)
        compose.onNodeWithText("Pripravi predogled").tap()
        app.waitFor("izbrana slika")
        compose.shot("account-report")
        compose.onNodeWithText("Oddaj prijavo").tap()
        app.waitFor("Prijava je shranjena za administratorja.")
        // single() fails the test if submitting created no report or more than one.
        val report = stubs.supabase.project.rows("rd_issue_reports").single()
        assertEquals("Karta se ne osveži po prijavi.", report["description"].asString)
        // screenshot_path is stored relative to the rd-reports bucket, so the object key is the
        // bucket prefix plus that path.
        assertTrue(stubs.supabase.project.objects.containsKey("rd-reports/" + report["screenshot_path"].asString))
    }

    @Test
    fun anAdminReadsTheReportsAndTheRanking() {
        // The seed user's id, so the report, the catch and its public entry all belong to one
        // account.
        val user = stubs.supabase.project.users.first { it.email == "user@fenvania.test" }.id
        stubs.supabase.project.rows("rd_issue_reports") += JsonObject().apply {
            addProperty("id", 1); addProperty("owner_id", user); addProperty("description", "Ne vidim svojih ulovov.")
            addProperty("app_version", "1.3.5 Android"); addProperty("created_at", "2025-05-01T08:00:00Z")
        }
        stubs.supabase.project.rows("rd_catches") += JsonObject().apply {
            addProperty("id", 7); addProperty("owner_id", user); addProperty("lake_id", 1); addProperty("lake_name", "Blejsko jezero")
            addProperty("caught_at", "2025-04-20T06:30:00Z"); addProperty("fish_species", "Ščuka")
        }
        // The public entry refers to catch 7 through catch_id, which lets the ranking count it and
        // show its water and date.
        stubs.supabase.project.rows("rd_public_catches") += JsonObject().apply {
            addProperty("catch_id", 7); addProperty("owner_id", user); addProperty("created_at", "2025-04-21T06:30:00Z")
        }
        app.signIn("admin@fenvania.test", "Admin-geslo-1")
        app.openAccountHelp()
        compose.onNodeWithText("Obračun za rej").tap()
        app.waitFor("Ne vidim svojih ulovov.")
        compose.shot("account-inbox")
        compose.onNodeWithText("Nazaj").performClick()
        compose.onNodeWithText("Računi").tap()
        app.waitFor("Dejavni uporabniki")
        app.waitFor("Blejsko jezero · 2025-04-20")
        compose.shot("account-contributors")
        // The single published catch puts the seed user first, with a count of 1.
        compose.onNodeWithText("1. Anonimno · 1").assertExists()
        // Another angler's published catch opens in the share dialog.
        compose.onNodeWithText("Blejsko jezero · 2025-04-20", substring = true).tap()
        app.waitFor("Blejsko jezero · Ščuka")
        compose.onNodeWithText("Objava ulova").assertExists()
    }
}
