/*
 * Launches MainActivity through Compose's activity rule after the Stubs servers are started and
 * reset. Through AppDriver it drives login, registration, password recovery, the remembered login,
 * logout and a catch notification. Results are checked on screen and in the Stubs project's users,
 * legal acceptances and sent mails. NATIVE graphics mode lets the start test capture a real
 * bitmap.
 */
package si.fenvania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File

// The start and the session jobs through MainActivity, as a user meets them, against the stand-ins.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class V1AppTest {
    // Started before the rule launches the activity, so the app's clients reach the stand-ins.
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    /**
     * The rule launches the activity when a test starts, after the stubs field above has already
     * been initialised during construction.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    @Test
    fun theAppStartsAtTheLoginForm() {
        app.start()
        // The capture is written as a full-quality PNG under target.
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Nov račun · registracija").assertExists()
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneOpensTheMapOnceTheTermsAreAccepted() {
        app.start()
        app.logIn("user@fenvania.test", "napacno-geslo")
        app.waitFor("Podatki niso veljavni")
        compose.onNodeWithText("Geslo").performTextClearance()
        compose.onNodeWithText("Geslo").performTextInput("Ribic-geslo-1")
        // Several nodes carry this text; the second one is tapped.
        compose.onAllNodes(hasText("Prijava"))[1].tap()
        app.acceptTerms()
        val user = stubs.supabase.project.users.first { it.email == "user@fenvania.test" }
        // Accepting the terms stores an acceptance row owned by the signed-in user's id.
        assertTrue(stubs.supabase.project.rows("rd_legal_acceptances").any { it["owner_id"].asString == user.id })
    }

    @Test
    fun registeringWithBothConsentsOpensTheMap() {
        app.start()
        compose.onNodeWithText("Nov račun · registracija").tap()
        compose.onNodeWithText("E-pošta").performTextInput("nov@fenvania.test")
        compose.onNodeWithText("Geslo").performTextInput("Novo-geslo-1")
        // Toggles 1 and 2 are the two consents; toggle 0 is the remember-login switch the later
        // tests tick.
        compose.onAllNodes(isToggleable())[1].tap()
        compose.onAllNodes(isToggleable())[2].tap()
        compose.onNodeWithText("Ustvari račun").tap()
        app.waitFor("Pred nadaljevanjem")
        // The new account is the last user in the project.
        assertEquals("nov@fenvania.test", stubs.supabase.project.users.last().email)
    }

    @Test
    fun forgottenPasswordMailsARecoveryLink() {
        app.start()
        compose.onNodeWithText("E-pošta").performTextInput("user@fenvania.test")
        compose.onNodeWithText("Pozabljeno geslo").tap()
        app.waitFor("Če je naslov registriran")
        // Exactly one mail is sent, to the entered address.
        assertEquals(listOf("user@fenvania.test"), stubs.supabase.project.mails.map { it["to"].asString })
    }

    @Test
    fun aRememberedLoginIsRestoredAtTheNextStart() {
        app.start()
        // Ticks the remember-login toggle before signing in.
        compose.onAllNodes(isToggleable())[0].tap()
        app.logIn("user@fenvania.test", "Ribic-geslo-1")
        app.acceptTerms()
        NoticeSession1224.clear()
        // Recreating the activity restarts the app; reaching the map again without logging in
        // shows the remembered login carried over.
        compose.activityRule.scenario.recreate()
        app.waitFor("Zemljevid voda")
    }

    @Test
    fun loggingOutReturnsToTheLoginFormAndForgetsTheSession() {
        app.start()
        compose.onAllNodes(isToggleable())[0].tap()
        app.logIn("user@fenvania.test", "Ribic-geslo-1")
        app.acceptTerms()
        compose.onNodeWithText("Meni").performClick()
        compose.onNodeWithText("Odjava").performClick()
        app.waitFor("Pozabljeno geslo")
        // After logout no session can be restored.
        assertNull(runBlocking { NoticeSession1224.restore(compose.activity) })
    }

    @Test
    fun aCatchNotificationOpensItsCatchOverTheMap() {
        app.start()
        app.logIn("user@fenvania.test", "Ribic-geslo-1")
        app.acceptTerms()
        val notice = Intent(compose.activity, MainActivity::class.java).putExtra("rd_catch", 4040)
        compose.runOnUiThread {
            // onNewIntent is protected on Activity, so it is reached by reflection and invoked on
            // the UI thread with an intent carrying the catch id.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, notice)
        }
        app.waitFor("Ulov ni več javno dostopen")
        compose.onAllNodes(hasText("Zapri"))[0].performClick()
        // Closing the notice leaves the map showing.
        app.waitFor("Zemljevid voda")
    }
}
