package si.fenvania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    private fun start() {
        compose.onNodeWithText("Nadaljuj brez lokacije").performClick()
        waitFor("Pozabljeno geslo")
    }

    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("E-pošta").performTextInput(email)
        compose.onNodeWithText("Geslo").performTextInput(password)
        compose.onAllNodes(hasText("Prijava"))[1].tap()
    }

    // Both documents ticked, then the map home.
    private fun acceptTerms() {
        waitFor("Pred nadaljevanjem")
        compose.onAllNodes(isToggleable())[0].tap()
        compose.onAllNodes(isToggleable())[1].tap()
        compose.onNodeWithText("Sprejmem").tap()
        waitFor("Karta")
    }

    @Test
    fun theAppStartsAtTheLoginForm() {
        start()
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Nov račun · registracija").assertExists()
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneOpensTheMapOnceTheTermsAreAccepted() {
        start()
        logIn("user@fenvania.test", "napacno-geslo")
        waitFor("Podatki niso veljavni")
        compose.onNodeWithText("Geslo").performTextClearance()
        compose.onNodeWithText("Geslo").performTextInput("Ribic-geslo-1")
        compose.onAllNodes(hasText("Prijava"))[1].tap()
        acceptTerms()
        val user = stubs.supabase.project.users.first { it.email == "user@fenvania.test" }
        assertTrue(stubs.supabase.project.rows("rd_legal_acceptances").any { it["owner_id"].asString == user.id })
    }

    @Test
    fun registeringWithBothConsentsOpensTheMap() {
        start()
        compose.onNodeWithText("Nov račun · registracija").tap()
        compose.onNodeWithText("E-pošta").performTextInput("nov@fenvania.test")
        compose.onNodeWithText("Geslo").performTextInput("Novo-geslo-1")
        compose.onAllNodes(isToggleable())[1].tap()
        compose.onAllNodes(isToggleable())[2].tap()
        compose.onNodeWithText("Ustvari račun").tap()
        waitFor("Pred nadaljevanjem")
        assertEquals("nov@fenvania.test", stubs.supabase.project.users.last().email)
    }

    @Test
    fun forgottenPasswordMailsARecoveryLink() {
        start()
        compose.onNodeWithText("E-pošta").performTextInput("user@fenvania.test")
        compose.onNodeWithText("Pozabljeno geslo").tap()
        waitFor("Če je naslov registriran")
        assertEquals(listOf("user@fenvania.test"), stubs.supabase.project.mails.map { it["to"].asString })
    }

    @Test
    fun aRememberedLoginIsRestoredAtTheNextStart() {
        start()
        compose.onAllNodes(isToggleable())[0].tap()
        logIn("user@fenvania.test", "Ribic-geslo-1")
        acceptTerms()
        NoticeSession1224.clear()
        compose.activityRule.scenario.recreate()
        waitFor("Karta")
    }

    @Test
    fun loggingOutReturnsToTheLoginFormAndForgetsTheSession() {
        start()
        compose.onAllNodes(isToggleable())[0].tap()
        logIn("user@fenvania.test", "Ribic-geslo-1")
        acceptTerms()
        compose.onNodeWithText("Meni").performClick()
        compose.onNodeWithText("Odjava").performClick()
        waitFor("Pozabljeno geslo")
        assertNull(runBlocking { NoticeSession1224.restore(compose.activity) })
    }

    @Test
    fun aCatchNotificationOpensItsCatchOverTheMap() {
        start()
        logIn("user@fenvania.test", "Ribic-geslo-1")
        acceptTerms()
        val notice = Intent(compose.activity, MainActivity::class.java).putExtra("rd_catch", 4040)
        compose.runOnUiThread {
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, notice)
        }
        waitFor("Ulov ni več javno dostopen")
        compose.onAllNodes(hasText("Zapri"))[0].performClick()
        waitFor("Karta")
    }
}
