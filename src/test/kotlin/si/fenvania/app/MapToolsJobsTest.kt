package si.fenvania.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.google.gson.JsonObject
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs

// The map's tools ("Filtri"), its search and the catalog's remembered search, through MainActivity, against the
// stand-ins.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MapToolsJobsTest {
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    private fun signIn() {
        app.signIn()
        app.skipHints()
    }

    private fun tools() {
        compose.onNodeWithText("Filtri").performClick()
        app.waitFor("Razvrsti vode")
    }

    // From the tools to the list of the waters shown.
    private fun list() {
        compose.onNodeWithText("Zapri").performClick()
        compose.onNodeWithText("Seznam").performClick()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The map settings of the signed-in connection, as MapHome names them.
    private fun mapPrefs() = compose.activity.getSharedPreferences("connection", Context.MODE_PRIVATE).let { c ->
        compose.activity.getSharedPreferences("water-points-" + (c.getString("address", "") + "|" + c.getString("account", "")).hashCode(), Context.MODE_PRIVATE)
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun findWatersPutsTheOverpassWatersAroundTheMapCentreInTheList() {
        signIn()
        tools()
        compose.onNodeWithText("Poišči vode").tap()
        app.waitFor("Najdenih voda")
        list()
        // The stand-in names its waters by kind and grid point; the map's centre is 46.12, 14.85.
        compose.waitUntil(10_000) { shown("Ribnik 46") || shown("Jezero 46") || shown("Zadrževalnik 46") }
        compose.onNodeWithText("Blejsko jezero").assertDoesNotExist()
        compose.shot("maptools-found")
    }

    @Test
    fun aRegimeFilterNarrowsTheListAndIsKept() {
        signIn()
        tools()
        compose.onNodeWithText("Salmonidi").performClick()
        list()
        app.waitFor("Bohinjsko jezero")
        compose.onNodeWithText("Sava Bohinjka").assertExists()
        compose.onNodeWithText("Blejsko jezero").assertDoesNotExist()
        compose.shot("maptools-filtered")
        assertEquals("salmonidi", mapPrefs().getString("filter-regime", null))
    }

    // With flowing waters switched off in the settings, the map lists the standing waters only.
    @Test
    fun theMapListsNoFlowingWatersWhenTheSettingsHideThem() {
        stubs.supabase.project.rows("rd_runtime_settings").single().addProperty("show_flowing_waters", false)
        signIn()
        compose.onNodeWithText("Seznam").performClick()
        compose.waitUntil(10_000) { shown("Bohinjsko jezero") && !shown("Ljubljanica") && !shown("Sava Bohinjka") }
        compose.shot("maptools-standing")
    }

    // Sorted by category, the standing waters list the carp waters before the salmon lake; a manager keeps only his.
    @Test
    fun theSortAndTheTypeAndManagerFiltersOrderAndNarrowTheList() {
        signIn()
        tools()
        compose.onNodeWithTag("water-order134-open").performClick()
        compose.onNodeWithText("Po kategoriji").performClick()
        compose.onNodeWithText("Stoječa").tap()
        list()
        app.waitFor("Bohinjsko jezero")
        compose.onNodeWithText("Sava Bohinjka").assertDoesNotExist()
        val top = listOf("Blejsko jezero", "Šmartinsko jezero", "Bohinjsko jezero").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(top.sorted(), top)
        compose.shot("maptools-sorted")
        tools()
        compose.onNodeWithText("Vsi upravljavci").tap()
        compose.onNode(hasText("RD Celje") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Zapri").performClick()
        app.waitFor("Šmartinsko jezero")
        compose.onNodeWithText("Blejsko jezero").assertDoesNotExist()
        assertEquals("RD Celje", mapPrefs().getString("filter-manager", null))
    }

    @Test
    fun refreshLoadsTheOwnCatchesForTheOwnCatchFilter() {
        val user = stubs.supabase.project.users.first { it.email == "user@fenvania.test" }.id
        stubs.supabase.project.rows("rd_catches") += JsonObject().apply {
            addProperty("id", 7); addProperty("owner_id", user); addProperty("lake_id", 1); addProperty("lake_name", "Blejsko jezero")
            addProperty("caught_at", "2025-04-20T06:30:00Z"); addProperty("fish_species", "Ščuka")
        }
        signIn()
        tools()
        compose.onNodeWithText("Osveži").tap()
        app.waitFor("Osveženo:")
        compose.onNodeWithText("Z mojimi ulovi").tap()
        compose.shot("maptools-refreshed")
        list()
        app.waitFor("Blejsko jezero")
        compose.onNodeWithText("Bohinjsko jezero").assertDoesNotExist()
        assertEquals("with", mapPrefs().getString("catch-filter", null))
    }

    // "Meritve", then two taps on the map: the line between them is drawn in its brown.
    @Test
    fun measuringDrawsALineThroughTheTappedPoints() {
        signIn()
        tools()
        compose.onNodeWithText("Meritve").tap()
        // The taps go to the map once the closed panel's window has gone.
        compose.waitUntil(10_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
        listOf(Offset(100f, 250f), Offset(250f, 600f)).forEach { point ->
            compose.onRoot().performTouchInput { click(point) }
            // The map takes a tap once the double-tap time has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        compose.waitForIdle()
        val shot = compose.shot("maptools-measure")
        val brown = (0 until shot.width).sumOf { x -> (0 until shot.height).count { y -> shot.getPixel(x, y) == Color.rgb(170, 90, 25) } }
        assertTrue("line pixels: $brown", brown > 200)
    }

    // "Najbližje vode" asks for the location first; once the phone has a fix near Bled, only the waters within
    // the radius of it stay.
    @Test
    fun nearestWatersKeepThoseWithinTheRadiusOfTheFix() {
        signIn()
        // The phone's network location (which the map's location dot uses) is on, and the user allows it when asked.
        val location = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        tools()
        compose.onNodeWithText("Najbližje vode").tap()
        // The answer to the question switches the location dot on; then the phone reports Bled.
        compose.waitForIdle()
        compose.runOnUiThread {
            location.simulateLocation(
                Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 46.36; longitude = 14.09; accuracy = 20f; time = System.currentTimeMillis() },
            )
        }
        compose.waitForIdle()
        compose.onNodeWithText("Najbližje vode").tap()
        app.waitFor("Prikazane so vode v radiju 10 km.")
        compose.onNodeWithText("Seznam").performClick()
        app.waitFor("Blejsko jezero")
        compose.onNodeWithText("Bohinjsko jezero").assertDoesNotExist()
        compose.onNodeWithText("Šmartinsko jezero").assertDoesNotExist()
        compose.shot("maptools-nearest")
    }

    // "Celoten zaslon" leaves the map alone; back brings the header and the bar again. The technical report goes
    // to a chooser, and "Na Slovenijo" brings a moved map back over the whole country.
    @Test
    fun fullscreenHidesTheBarsAndTheReportIsShared() {
        signIn()
        tools()
        compose.onNodeWithText("Tehnično poročilo").tap()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"waters\": 5"))
        compose.onNodeWithText("Celoten zaslon").tap()
        compose.onNodeWithText("Meni").assertDoesNotExist()
        compose.onNodeWithText("Zemljevid voda").assertDoesNotExist()
        compose.shot("maptools-fullscreen")
        back()
        compose.onNodeWithText("Meni").assertExists()
        compose.onNodeWithText("Zemljevid voda").assertExists()
        // A slow drag, so that the map does not fling.
        compose.onRoot().performTouchInput { down(Offset(200f, 500f)); repeat(10) { moveBy(Offset(-15f, -15f)) }; advanceEventTime(500); up() }
        compose.waitForIdle()
        assertTrue(!overSlovenia())
        tools()
        compose.onNodeWithText("Na Slovenijo").tap()
        // The map glides there in the looper's time.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); overSlovenia() }
    }

    // The map's centre is where it starts: 46.12, 14.85 at zoom 8.5.
    private fun overSlovenia(): Boolean {
        val map = app.map()!!
        return abs(map.mapCenter.latitude - 46.12) < 0.01 && abs(map.mapCenter.longitude - 14.85) < 0.01 && abs(map.zoomLevelDouble - 8.5) < 0.01
    }

    // Typing suggests the matching waters; a search with one match selects it, and "Zadnja voda" finds it again.
    @Test
    fun searchSuggestsWatersAndASingleMatchIsSelected() {
        signIn()
        compose.onNodeWithText("Išči vodo").performTextInput("jezero")
        app.waitFor("Šmartinsko jezero")
        compose.onNodeWithText("Blejsko jezero").assertExists()
        compose.onNodeWithText("Bohinjsko jezero").assertExists()
        compose.shot("maptools-suggestions")
        compose.onNodeWithText("jezero").performTextInput(" blej")
        // The single match is picked after a short pause: the suggestions close and the water is kept.
        compose.waitUntil(10_000) { mapPrefs().getString("view-selected", null) != null }
        app.waitFor("RD Bled")
        compose.onNodeWithText("Bohinjsko jezero").assertDoesNotExist()
        compose.shot("maptools-selected")
        val bled = mapPrefs().getString("view-selected", null)!!
        assertEquals(bled, mapPrefs().getString("view-last", null))
        back()
        back()
        compose.onNodeWithText("RD Bled").assertDoesNotExist()
        tools()
        compose.onNodeWithText("Zadnja voda").tap()
        app.waitFor("RD Bled")
    }

    // A catalog card found by a search opens its water and puts it under "Nedavna iskanja".
    @Test
    fun aCatalogCardClickLandsInTheRecentSearches() {
        signIn()
        compose.onNodeWithText("Katalog revirjev").performClick()
        compose.onNodeWithTag("catalog-search").performTextInput("bled")
        compose.onNodeWithText("Blejsko jezero").performClick()
        app.waitFor("← Katalog revirjev")
        compose.onNodeWithText("← Katalog revirjev").performClick()
        compose.onNodeWithTag("catalog-search").performTextClearance()
        compose.onNodeWithTag("catalog-search").performClick()
        // The recent searches show only remembered waters: Blejsko jezero stands there and on its card.
        app.waitFor("Nedavna iskanja")
        compose.onAllNodesWithText("Blejsko jezero").assertCountEquals(2)
        compose.shot("maptools-recent")
    }
}
