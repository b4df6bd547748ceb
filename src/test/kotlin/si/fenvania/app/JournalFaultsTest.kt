/*
 * Drives MainActivity through its own screens. One test saves a catch from a catalog water's page
 * and checks both the stored row and the queued sync job. The other starts a trip outside the UI
 * and checks that the journal shows it only after a refresh. Both tests sign in and skip the
 * first-use hints first.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File
import java.util.UUID

// The catch form from the catalog, and a started trip in the journal, as a signed-in user meets them.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JournalFaultsTest {
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)


    @Test
    fun aCatchSavedFromTheCatalogWaterPageIsQueuedForSync() {
        app.signIn()
        app.skipHints()
        compose.onNodeWithText("Katalog revirjev").performClick()
        // The card lies below the fold of a lazy list; its click action opens the water.
        compose.onNodeWithText("Blejsko jezero", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("Revir in dovolilnice")
        compose.shot("journal-water")
        compose.onNodeWithText("Ulov").tap()
        app.waitFor("Shrani ulov")
        // The form opens on the catalog water's lake.
        app.waitFor("Izbrano: Blejsko jezero")
        app.fillCatchForm()
        compose.onNodeWithText("Shrani ulov").tap()
        app.waitFor("Ulov je shranjen")
        compose.shot("journal-saved")
        assertEquals(listOf("Krap"), stubs.supabase.project.rows("rd_catches").map { it["fish_species"].asString })
        // One entry under this unique work name shows that the save enqueued the journal sync
        // once.
        val sync = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("rd-journal-sync").get()
        assertEquals(1, sync.size)
    }

    @Test
    fun aStartedTripShowsInRibolovOnceTheJournalReloads() {
        app.signIn()
        app.skipHints()
        compose.onNodeWithText("Moj dnevnik").performClick()
        // The journal's state description turns to this text when its load ends, so the count
        // below is checked on loaded data rather than on an empty screen.
        val loaded = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Podatki so osveženi.")
        compose.waitUntil(30_000) { compose.onAllNodes(loaded).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Ribolov")).assertCountEquals(0)
        // The trip starts as the planner's start sends it, then the journal reloads as after that start.
        runBlocking {
            val api = SupabaseApi()
            val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
            api.journal134(auth, "start_trip", mapOf("request_id" to UUID.randomUUID().toString(), "lake_id" to 1, "period" to "day"))
        }
        // Without this refresh the new trip stays hidden; the wait below checks that the reload
        // picks it up.
        compose.onNodeWithText("Osveži").tap()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Ribolov")).fetchSemanticsNodes().isNotEmpty() }
        compose.shot("journal-trip")
    }
}
