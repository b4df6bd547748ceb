/*
 * Signs in through MainActivity with the Blejsko jezero water preselected in the map's prefs, then
 * waits until the panel has loaded its photo and its suggestion form. Each test then works one of
 * the panel's jobs. Outcomes are read from the screen, from the Stubs rows for suggestions, notes
 * and locations, from the map prefs, and from the activity Robolectric records as started. Data
 * the panel reads when it loads, such as the web clock or an approved suggestion, is set before
 * openPanel.
 */
package si.fenvania.app

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import si.fenvania.stubs.web.OpenMeteo
import si.fenvania.stubs.web.WebClock

// The selected water's panel on the map home, through MainActivity, against the stand-ins. Each test starts with
// Blejsko jezero as the saved selection, which the map home restores, so its panel is open after the sign-in.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// At most 320dp wide: under Robolectric a text field in a dialog never lets Compose idle on a wider screen
// (robolectric/robolectric#8460), and the note and the long press both type into one.
@Config(qualifiers = "w320dp-h800dp")
class WaterPanelJobsTest {
    /**
     * Created before the rule launches the activity, with NoticeSession1224 cleared so every test
     * signs in anew.
     */
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    /**
     * The water's catalog URL, which keys the selection, the locally stored point and the backend
     * rows.
     */
    private val bled = "https://www.ribiskekarte.si/revirji/blejsko-jezero"

    // The map home's prefs (no address or account is stored, so the name holds the hash of "|").
    private val mapPrefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("water-points-" + "|".hashCode(), Context.MODE_PRIVATE)

    private fun openPanel(email: String = "user@fenvania.test", password: String = "Ribic-geslo-1") {
        // commit writes synchronously, so the selection is stored before the map home restores it
        // after the sign-in.
        mapPrefs.edit().putString("view-selected", bled).commit()
        app.signIn(email, password)
        app.skipHints()
        app.waitFor("Trenutno vreme na lokaciji")
        // The photo and the suggestion form load above the panel's buttons and move them; a tap waits for both.
        app.waitFor("Fotografija vode še ni na voljo.")
        app.waitFor("Predlagaj podatke o vodi")
    }

    /**
     * A bearer header for calls made outside the app.
     */
    private fun signedIn(email: String, password: String) = runBlocking {
        "Bearer " + SupabaseApi().login(Credentials(email, password)).access_token
    }

    @Test
    fun thePanelShowsTheWatersInformationAndThePointsWeather() {
        val quarter = Instant.parse("2025-07-14T13:45:00Z")
        // The clock stands 400 seconds past the quarter, at 13:51:40 UTC, inside the quarter-hour
        // the expected weather is read for.
        WebClock.clock = Clock.fixed(quarter.plusSeconds(400), ZoneOffset.UTC)
        openPanel()
        fun value(name: String) = OpenMeteo.value(name, 46.3636, 14.0938, quarter)
        // The expected summary is built from the same OpenMeteo values through weatherSummary, so
        // it must match the panel's text exactly.
        val weather = ContextData(null, null, value("temperature_2m"), value("relative_humidity_2m"), value("surface_pressure"), value("weather_code").toInt())
        app.waitFor(weatherSummary(weather))
        compose.onNodeWithText("O vodnem telesu", substring = true).tap()
        app.waitFor("Datum preverjanja dovolilnic ni znan.")
        app.waitFor("Nočni ribolov ni dovoljen.")
        compose.onNodeWithText(weatherSummary(weather)).performScrollTo()
        compose.shot("water-panel")
    }

    @Test
    fun approvedFacilitiesShowAndASuggestionIsStored() {
        // A suggestion for the water, approved by an admin.
        runBlocking {
            // Seeds an approved suggestion as the admin: write it, find the pending row, then
            // approve it with its own information.
            val service = SupabaseApi()
            val other = signedIn("admin@fenvania.test", "Admin-geslo-1")
            service.featureWrite(other, "rd_water_suggestions", mapOf("catalog_url" to bled, "information" to JsonObject().apply { addProperty("parkirišče", "ob jezeru") }), null)
            val pending = service.featureRows(other, "rd_water_suggestions", mapOf("status" to "eq.pending")).single()
            service.journalUpdates(other, "review_water", mapOf("id" to pending.str("id"), "status" to "approved", "information" to pending.getAsJsonObject("information")))
        }
        openPanel()
        // The approved information is shown as a key followed by its value.
        app.waitFor("parkirišče: ob jezeru")
        compose.onNodeWithText("Predlagaj podatke o vodi").tap()
        compose.onNodeWithText("Opombe o vodi").performTextInput("Čolni za najem")
        compose.shot("water-facilities")
        compose.onNodeWithText("Pošlji predlog").tap()
        app.waitFor("Uredi svoj predlog")
        // The latest suggestion row is the user's.
        val mine = stubs.supabase.project.rows("rd_water_suggestions").last()
        assertEquals(listOf(bled, "Čolni za najem"), listOf(mine.str("catalog_url"), mine.getAsJsonObject("information").str("note")))
        // The pending suggestion is the user's to change.
        compose.onNodeWithText("Uredi svoj predlog").tap()
        compose.onNodeWithText("Opombe o vodi").performTextReplacement("Čolni in vesla")
        compose.onNodeWithText("Pošlji predlog").tap()
        // Polls the same row object, so the edit has to update the stored row in place rather than
        // add a new one.
        compose.waitUntil(10_000) { mine.getAsJsonObject("information").str("note") == "Čolni in vesla" }
    }

    @Test
    fun ulovOpensTheCatchFormOnTheWatersLake() {
        openPanel()
        compose.onNodeWithText("Ulov").tap()
        app.waitFor("Shrani ulov")
        // The catch form opens with the panel's lake already chosen.
        app.waitFor("Izbrano: Blejsko jezero")
        compose.shot("water-panel-catch")
    }

    @Test
    fun dnevnikOpensTheWatersJournal() {
        openPanel()
        compose.onNodeWithText("Dnevnik").performClick()
        // The own journal on the water's lake opens on its catch form, and closing that shows the journal.
        app.waitFor("Izbrano: Blejsko jezero")
        compose.onNodeWithText("Zapri").performClick()
        app.waitFor("Vneseni ulovi")
        compose.shot("water-panel-journal")
    }

    @Test
    fun theWatersSourcesAreChecked() {
        openPanel()
        compose.onNodeWithText("Preveri dostopnost virov na vodi").tap()
        // Each source with whether it can be reached, the catalog page first.
        app.waitFor("$bled · ")
        compose.onNodeWithText("$bled · ", substring = true).performScrollTo()
        compose.shot("water-panel-sources")
    }

    @Test
    fun theWatersRecentPublicCatchesShow() {
        publishCatch("admin@fenvania.test", "Admin-geslo-1", "Krap", "2024-06-02T06:30:00Z")
        openPanel()
        app.waitFor("2.5 kg")
        compose.onAllNodesWithText("Krap", substring = true)[0].performScrollTo()
        compose.shot("water-panel-recent")
    }

    @Test
    fun navodilaZaPotOpensTheRouteToTheWater() {
        openPanel()
        compose.onNodeWithText("Navodila za pot").tap()
        compose.waitForIdle()
        // The recorded intent carries the directions URL with the water's coordinates as the
        // destination.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=46.3636,14.0938", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun deliVodoOpensTheWatersSharedPage() {
        openPanel()
        compose.onNodeWithText("Deli vodo").tap()
        app.waitFor("Fotografije vodnega telesa")
        compose.shot("water-panel-shared")
    }

    @Test
    fun aPrivateWaterNoteIsSaved() {
        openPanel()
        compose.onNode(hasContentDescription("Moja opomba za vodo")).tap()
        // Shrani is enabled once the stored note (its revision) has loaded.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Shrani") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Moja opomba").performTextInput("Ob jezu prijemlje zjutraj.")
        compose.shot("water-note")
        compose.onNodeWithText("Shrani").performClick()
        compose.waitUntil(30_000) { stubs.supabase.project.rows("rd_water_notes134").isNotEmpty() }
        val note = stubs.supabase.project.rows("rd_water_notes134").single()
        // The note is keyed by the catalog URL and holds the typed text.
        assertEquals(listOf(bled, "Ob jezu prijemlje zjutraj."), listOf(note.str("catalog_key"), note.str("body")))
    }

    @Test
    fun anAdminConfirmsTheWatersLocationForAll() {
        openPanel("admin@fenvania.test", "Admin-geslo-1")
        compose.onNodeWithText("Potrdi lokacijo za vse").tap()
        app.waitFor("Lokacijo je potrdil administrator")
        compose.shot("water-panel-confirmed")
        val location = stubs.supabase.project.rows("rd_water_locations").single()
        // There is a single row, approved at once, at the water's catalog coordinates.
        assertEquals(listOf(bled, 46.3636, 14.0938, "approved"),
            listOf(location.str("catalog_url"), location["latitude"].asDouble, location["longitude"].asDouble, location.str("status")))
    }

    @Test
    fun aLongPressedPointIsStoredAsTheWatersPlaceAndProposed() {
        openPanel()
        // A finger held on the map above the panel, as long as the map's gesture detector needs for a long press.
        val map = app.map()!!
        val down = SystemClock.uptimeMillis()
        // The press lands at mid-width and a fifth of the way down, above the panel.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, map.width / 2f, map.height * 0.2f, 0))
        // Idles the main looper past the tap timeout plus the long-press timeout, with 100 ms to
        // spare; with timeouts of 100 and 400 ms that is 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100L))
        // The up event keeps the down time and position, so the gesture is a single press without
        // movement.
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width / 2f, map.height * 0.2f, 0))
        app.waitFor("Nova točka")
        compose.shot("water-point")
        compose.onNodeWithText("Shrani").performClick()
        // Saving writes the location row in the background.
        compose.waitUntil(30_000) { stubs.supabase.project.rows("rd_water_locations").isNotEmpty() }
        val location = stubs.supabase.project.rows("rd_water_locations").single()
        val saved = JSONObject(mapPrefs.getString(bled, null)!!)
        // The proposed row is pending and carries the same coordinates as the point saved locally,
        // which is not yet confirmed.
        assertEquals(listOf(bled, "pending", saved.getDouble("lat"), saved.getDouble("lon"), false),
            listOf(location.str("catalog_url"), location.str("status"), location["latitude"].asDouble, location["longitude"].asDouble, saved.getBoolean("confirmed")))
        // The stored latitude differs from the catalog's, so the long-pressed point was saved
        // rather than the existing one.
        assertNotEquals(46.3636, saved.getDouble("lat"), 1e-6)
    }
}
