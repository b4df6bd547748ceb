package si.fenvania.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// The admin's jobs reached from account settings: Pomoč → Administratorske nastavitve (facilities review, the backend
// and the home server's ZIP import, the satellite layer) and from there the V12 admin's "Lokacije" tab.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminJobsTest {
    /**
     * Started and reset when JUnit instantiates the class for each test, before the rule launches
     * MainActivity, so the app reads fresh seed data.
     */
    private val stubs = Stubs.start().also { it.reset() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)
    /**
     * A getter, not a stored value: each read fetches the current settings row, so assertions see
     * what the app saved after a tap. single() fails on zero or several rows.
     */
    private val settings get() = stubs.supabase.project.rows("rd_runtime_settings").single()

    private fun openAdminSettings() {
        app.signIn("admin@fenvania.test", "Admin-geslo-1")
        app.openAccountHelp()
        // The entry leaves account settings only once their own load is done, as for a user who taps again.
        repeat(20) {
            // Found in the unmerged tree: while the screens change, the merged tree may not hold the button's text.
            if (compose.onAllNodes(hasText("Povezava in baza")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText("Administratorske nastavitve"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            ) {
                // The button is tapped again only while the target heading is absent and the
                // button is still present. Twenty rounds of at least half a second each bound the
                // retries.
                compose.onNodeWithText("Administratorske nastavitve", useUnmergedTree = true).tap()
                Thread.sleep(500)
                compose.waitForIdle()
            }
        }
        // Fails after its timeout if none of the rounds reached the admin settings.
        app.waitFor("Povezava in baza")
    }

    @Test
    fun aPendingSuggestionIsApprovedAndSuggestionsSwitchedOff() {
        // Seeded before sign-in, so the facilities review can list it once loaded.
        stubs.supabase.project.rows("rd_water_suggestions") += JsonObject().apply {
            addProperty("id", 1); addProperty("owner_id", stubs.supabase.project.users.first { it.email == "user@fenvania.test" }.id)
            addProperty("catalog_url", "https://www.ribiskekarte.si/revirji/blejsko-jezero"); addProperty("status", "pending")
            add("information", JsonObject().apply { addProperty("note", "Parkirišče ob jezeru") }); addProperty("created_at", "2025-05-01T08:00:00Z")
        }
        openAdminSettings()
        app.waitFor("Omogoči predloge uporabnikov")
        // The section's second switch: "Omogoči predloge uporabnikov".
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Omogoči predloge uporabnikov")))[1].tap()
        app.waitFor("Nastavitev je shranjena.")
        // Refreshing the review makes the seeded suggestion's catalog_url appear as a row that can
        // be opened.
        compose.onNodeWithText("Osveži").tap()
        app.waitFor("https://www.ribiskekarte.si/revirji/blejsko-jezero")
        compose.onNodeWithText("https://www.ribiskekarte.si/revirji/blejsko-jezero").tap()
        app.waitFor("note: Parkirišče ob jezeru")
        compose.shot("admin-facilities")
        compose.onNodeWithText("Odobri").performClick()
        compose.waitUntil(10_000) { stubs.supabase.project.rows("rd_water_suggestions").single()["status"].asString == "approved" }
        // The switch tapped earlier was stored as allow_suggestions false, and approving left it
        // that way.
        assertFalse(stubs.supabase.project.rows("rd_water_feature_controls").single()["allow_suggestions"].asBoolean)
    }

    @Test
    fun aTypedLocationIsSavedOnTheLocationsTab() {
        openAdminSettings()
        compose.onNodeWithText("Uporabniki, oglasi, lokacije in izdaje").tap()
        // The tabs unlock once the first tab's load is done.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Lokacije") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lokacije").tap()
        // The waters' cards stand below the tabs, in the screen's list.
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Dodaj lokacijo")) }.isSuccess }
        // Index 0 is the first card's button; the assertion below expects that card to be Blejsko
        // jezero.
        compose.onAllNodes(hasText("Dodaj lokacijo"))[0].performClick()
        // Typed in two steps: the editor stays open while the user types.
        compose.onNodeWithText("Širina, dolžina").performTextInput("46.3636")
        compose.onNodeWithText("Širina, dolžina").performTextInput(",14.0938")
        compose.onNodeWithText("Shrani").tap()
        app.waitFor("Lokacija je shranjena za vse uporabnike.")
        compose.shot("admin-locations")
        val saved = stubs.supabase.project.rows("rd_water_locations").single()
        // The typed text "46.3636,14.0938" is split at the comma into latitude and longitude, both
        // read back as strings, and the admin's location is stored as approved.
        assertEquals(listOf("https://www.ribiskekarte.si/revirji/blejsko-jezero", "approved", "46.3636", "14.0938"),
            listOf("catalog_url", "status", "latitude", "longitude").map { saved[it].asString })
    }

    @Test
    fun theHomeBackendIsSavedOnlyOnceItsServerAnswersAndTheJournalLoadsFromIt() {
        openAdminSettings()
        // The section's second radio button: "Domači strežnik".
        compose.onAllNodes(isSelectable() and hasAnySibling(hasText("Domači strežnik")))[1].tap()
        val url = compose.onNodeWithText("URL domačega strežnika (prazno = ta izvor)")
        // The save is expected to fail for this address, and rd_runtime_settings must keep
        // backend_mode supabase.
        url.performTextInput("https://drugi.fenvania.test")
        compose.onNodeWithText("Shrani nastavitve").tap()
        app.waitFor("Shranjevanje ni uspelo")
        assertEquals("supabase", settings["backend_mode"].asString)
        // The same field is reused; clearing it first keeps the two addresses from being joined
        // into one.
        url.performTextClearance()
        url.performTextInput("https://home.fenvania.test")
        compose.onNodeWithText("Shrani nastavitve").tap()
        app.waitFor("Nastavitve so shranjene.")
        // Only after the successful save do both the mode and the address change together.
        assertEquals(listOf("home", "https://home.fenvania.test"), listOf(settings["backend_mode"].asString, settings["home_api_url"].asString))
        compose.onNodeWithText("‹ Admin").performClick()
        compose.onNodeWithText("Moj dnevnik").performClick()
        // The journal then refreshes from the home server.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Nalaganje", substring = true) or hasText("osvežujem", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.shot("admin-home-journal")
    }

    @Test
    fun theSatelliteSwitchPutsTheSentinelLayerUnderTheMap() {
        openAdminSettings()
        // The section's first switch: "Vključi satelitsko podlago".
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Vključi satelitsko podlago")))[0].tap()
        compose.onNodeWithText("Shrani nastavitve").tap()
        app.waitFor("Nastavitve so shranjene.")
        compose.onNodeWithText("‹ Admin").performClick()
        // The map view exists only while the map home shows, so the test waits for it after
        // leaving the admin screen.
        compose.waitUntil(30_000) { app.map() != null }
        // The tile source's name shows that the saved satellite switch reached the map.
        assertEquals("EOX-Sentinel2-2016", app.map()!!.tileProvider.tileSource.name())
    }

    @Test
    fun aPickedZipIsImportedByTheHomeServer() {
        // Changed on the seed row before sign-in, so the app starts with the home backend already
        // chosen.
        settings.addProperty("backend_mode", "home")
        settings.addProperty("home_api_url", "https://home.fenvania.test")
        val zip = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "primerki.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("Ščuka Jure/1.jpg", "Ščuka Jure/2.jpg").forEach { out.putNextEntry(ZipEntry(it)); out.write(ByteArray(16)); out.closeEntry() }
        }
        openAdminSettings()
        compose.onNodeWithText("Uvozi ZIP na domači strežnik").tap()
        compose.pick(zip)
        app.waitFor("ZIP je uvožen: primerki 1, fotografije 2, napake 0.")
        // Scrolled into view so the captured screen includes the result.
        compose.onNodeWithText("ZIP je uvožen", substring = true).performScrollTo()
        compose.shot("admin-zip")
    }
}
