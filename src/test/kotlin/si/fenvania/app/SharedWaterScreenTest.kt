/*
 * Shows SharedWaterScreen for a catalog water, given by its page link and name, with a token from
 * a real login to the Stubs servers. It checks what the body shows for a water with no photos and
 * no public fish records: both empty-state texts, the photo section title and the upload button.
 * The test first waits for the photo empty state, because the body appears only after the water's
 * page is loaded.
 */
package si.fenvania.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// SharedWaterScreen for a catalog water shows its body (SharedWaterScreen6) under the top bar, with the page the
// Supabase stand-in serves for that water.
@RunWith(RobolectricTestRunner::class)
class SharedWaterScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun catalogWaterShowsItsBody() {
        val api = SupabaseApi()
        val token = runBlocking { api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token.orEmpty() }
        compose.setContent {
            // The last lambda is given as a no-op; the test never triggers it.
            SharedWaterScreen(api, ApplicationProvider.getApplicationContext(), token, "https://www.ribiskekarte.si/revirji/blejsko-jezero", "Blejsko jezero") {}
        }
        // After this wait of up to ten seconds, the remaining texts are asserted once, without
        // further waiting.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ta voda še čaka na prvo fotografijo.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Fotografije vodnega telesa").assertExists()
        compose.onNodeWithText("Objavi fotografijo").assertExists()
        compose.onNodeWithText("Na tej vodi še ni javno evidentiranih rib.").assertExists()
    }
}
