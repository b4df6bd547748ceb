/*
 * Checks account settings in MainActivity for a signed-in user. A notice switch enqueues unique
 * work, a language choice survives an activity recreate, and a theme preset written to the
 * server's runtime settings colours the screen. Outdoor mode enlarges text and is stored in shared
 * preferences, and the terms only mention what the settings offer. Languages1222 keeps state in a
 * static field, so the field initializer and the language test clear its context by reflection and
 * set code back to "sl" before MainActivity starts. NoticeSession1224 is cleared alongside it.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File

// Account settings as a signed-in user meets them: the notice switches, the language, the admin's theme, outdoor
// mode, and the terms that speak of them.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsFaultsTest {
    // Each test is a fresh start of the app, so the language object forgets what an earlier test chose.
    private val stubs = Stubs.start().also {
        it.reset(); NoticeSession1224.clear()
        // set with a null receiver works only because the field is static on the object's class.
        Languages1222::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        Languages1222.code = "sl"
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)



    @Test
    fun aNoticeSwitchSchedulesItsWork() {
        app.signIn()
        app.skipHints()
        // Most tests reach settings through signIn, skipHints and openAccount in this order.
        app.openAccount()
        compose.onNodeWithText("Obvestila").performClick()
        // The switches stand in the order weather, dawn, dusk, tracking.
        compose.onAllNodes(isToggleable())[1].tap()
        compose.shot("settings-notices")
        // get() blocks until WorkManager answers, and exactly one WorkInfo must exist under that
        // unique name.
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("rd-solar-refresh1224").get()
        assertEquals(1, work.size)
    }

    @Test
    fun englishChosenUnderVidezShowsAndIsKeptAtTheNextStart() {
        app.signIn()
        app.skipHints()
        app.openAccount()
        compose.onNodeWithText("Jezik").tap()
        compose.onNodeWithText("English").performClick()
        // The title switches to English at once, without a restart.
        app.waitFor("Appearance and language")
        compose.shot("settings-english")
        // The next start: the language object starts empty again and MainActivity restores the choice.
        Languages1222::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        Languages1222.code = "sl"
        NoticeSession1224.clear()
        // recreate rebuilds the activity in the same process after the static state is cleared, so
        // only the saved choice can bring English back on the screen showing "Forgotten password".
        compose.activityRule.scenario.recreate()
        app.waitFor("Forgotten password")
    }

    @Test
    fun theAdminsThemeIsTheAppsTheme() {
        // Row 0 is changed before sign-in, so the app reads the night preset when it loads its
        // settings.
        stubs.supabase.project.rows("rd_runtime_settings")[0].addProperty("theme_preset", "night")
        app.signIn()
        app.skipHints()
        app.openAccount()
        val screen = compose.shot("settings-night")
        // getPixels copies every ARGB pixel of the screenshot into one flat array, row by row.
        val pixels = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
        // The night theme's background (0F1F16) fills most of the settings screen.
        assertTrue(pixels.count { it == 0xFF0F1F16.toInt() } > pixels.size / 3)
    }

    @Test
    fun outdoorModeMakesTheTextLargerAndIsKept() {
        app.signIn()
        app.skipHints()
        app.openAccount()
        val title = compose.onNodeWithText("Videz in jezik")
        // The title node's pixel height before the switch, kept for comparison.
        val before = title.fetchSemanticsNode().size.height
        // The switch is found as the toggleable sibling of its label, not by index.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Večja pisava za uporabo na prostem"))).tap()
        compose.waitForIdle()
        compose.shot("settings-outdoor")
        // A taller title node shows the text was scaled up.
        assertTrue(title.fetchSemanticsNode().size.height > before)
        // The default is false, so a missing key also fails.
        assertTrue(compose.activity.getSharedPreferences("rd-appearance", Context.MODE_PRIVATE).getBoolean("outdoor", false))
    }

    @Test
    fun theTermsPromiseOnlyWhatAccountSettingsOffer() {
        // This logs in by hand instead of using signIn and waits at the screen where the terms are
        // offered, before they are accepted.
        app.start()
        app.logIn("user@fenvania.test", "Ribic-geslo-1")
        app.waitFor("Pred nadaljevanjem")
        compose.onNodeWithText("Pogoji uporabe").tap()
        app.waitFor("Za vnose, fotografije")
        // substring = true matches the phrase anywhere in a node's text; no node may contain it.
        compose.onAllNodes(hasText("izbriše v nastavitvah računa", substring = true)).assertCountEquals(0)
        compose.onNodeWithText("ustvari in obnovi v nastavitvah računa", substring = true).assertExists()
        compose.onNodeWithText("Zapri").performClick()
        app.acceptTerms()
        app.skipHints()
        app.openAccount()
        compose.onNodeWithText("Pomoč").tap()
        // The help screen must offer the backup-with-photos action the terms refer to.
        compose.onNodeWithText("Ustvari varnostno kopijo s fotografijami").assertExists()
    }
}
