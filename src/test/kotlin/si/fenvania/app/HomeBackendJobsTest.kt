package si.fenvania.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.util.UUID

// The journal with backend_mode "home": its catches and waters come from the home server, and so do the catch form's
// waters, weather and save.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeBackendJobsTest {
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    @Test
    fun aCatchOfARunningTripIsSavedThroughTheHomeServerAndTheJournalRefreshes() {
        stubs.supabase.project.rows("rd_runtime_settings").single().apply {
            addProperty("backend_mode", "home")
            addProperty("home_api_url", "https://home.fenvania.test")
        }
        // A trip the user started earlier.
        runBlocking {
            val api = SupabaseApi()
            val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
            api.journal134(auth, "start_trip", mapOf("request_id" to UUID.randomUUID().toString(), "lake_id" to 1, "period" to "day"))
        }
        app.signIn()
        app.skipHints()
        compose.onNodeWithText("Moj dnevnik").performClick()
        app.waitFor("Ujemi vabo")
        compose.onNodeWithText("Ujemi vabo", substring = true).tap()
        app.waitFor("Shrani ulov")
        app.fillCatchForm()
        // The home server's /context gives the weather at the point.
        compose.onNodeWithText("Osveži vreme").tap()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("°C", substring = true) and !hasText("– °C", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Shrani ulov").tap()
        app.waitFor("Ulov je shranjen.")
        compose.shot("home-catch-saved")
        val saved = stubs.supabase.project.rows("rd_catches").single()
        assertEquals("Krap", saved["fish_species"].asString)
        assertEquals(true, saved.has("temperature_c") && saved.has("photo_path"))
        // Back in the journal, the cached rows (without this catch) show first, then the home server's rows.
        compose.onNodeWithText("Zapri").performClick()
        compose.waitUntil(30_000) {
            runCatching { compose.onNodeWithTag("own-journal-list").performScrollToNode(hasText("Krap")) }.isSuccess
        }
        compose.onAllNodes(hasText("osvežujem", substring = true)).assertCountEquals(0)
        compose.shot("home-journal")
    }
}
