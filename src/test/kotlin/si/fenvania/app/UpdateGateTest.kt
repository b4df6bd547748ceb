/*
 * Publishes a release as the admin through v12 "save_release", then composes UpdateGate around a
 * plain text and waits for its dialog. A newer version code with a low minimum is offered while
 * the content stays visible, and the offer can be put off. The same code with a raised minimum
 * hides the content and shows no put-off button.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The update gate reads the release the admin published: a newer build is offered, one below the minimum blocks.
@RunWith(RobolectricTestRunner::class)
class UpdateGateTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    /**
     * Signs in as the seeded admin and saves the version code and minimum code; both tests keep
     * the code at 31 and change only the minimum.
     */
    private fun publish(code: Int, minimum: Int) = runBlocking {
        val admin = SupabaseApi()
        val auth = "Bearer " + admin.login(Credentials("admin@fenvania.test", "Admin-geslo-1")).access_token
        admin.v12(auth, "save_release", mapOf("version_name" to "1.4.0", "version_code" to code, "minimum_code" to minimum,
            "apk_url" to "https://release-host.example/downloads/app.apk", "sha256" to "", "notes" to "Nove vode"))
    }

    @Test
    fun newerReleaseIsOfferedAndCanWait() {
        publish(31, 20)
        compose.setContent { UpdateGate(ApplicationProvider.getApplicationContext()) { Text("Vsebina") } }
        // The gate loads the release in the background, so the test polls for up to ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Na voljo je nova različica") > 0 }
        compose.onNodeWithText("Vsebina").assertExists()
        compose.onNodeWithText("Kasneje").performClick()
        compose.onNodeWithText("Na voljo je nova različica").assertDoesNotExist()
    }

    @Test
    fun releaseAboveTheMinimumBlocksTheApp() {
        publish(31, 30)
        compose.setContent { UpdateGate(ApplicationProvider.getApplicationContext()) { Text("Vsebina") } }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Potrebna je posodobitev") > 0 }
        compose.onNodeWithText("Vsebina").assertDoesNotExist()
        compose.onNodeWithText("Kasneje").assertDoesNotExist()
    }

    /**
     * Counts matches instead of asserting one, so it can be polled while the dialog is still
     * absent.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
