package si.fenvania.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Robolectric

fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

// The steps every job through MainActivity begins with: past the location question, the login form, the terms.
class AppDriver(val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    // A device creates the manifest's content providers when the app starts; Robolectric 4.18.1 installs none, so the
    // declared androidx.startup provider is created here, before the rule starts MainActivity. It initialises what its
    // meta-data names (WorkManager).
    init {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "si.fenvania.app.androidx-startup")
    }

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

    // From the start to the map home, signed in as a seed user (user@… or admin@fenvania.test).
    fun signIn(email: String = "user@fenvania.test", password: String = "Ribic-geslo-1") {
        start()
        logIn(email, password)
        acceptTerms()
    }
}
