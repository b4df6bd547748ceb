package si.fenvania.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import si.fenvania.stubs.web.WebClock
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

// The map's own jobs through MainActivity, against the stand-ins: the kept view, "Lokacija", the water markers with
// their tap overlay, outline and zoom, recent own catches, a water notice and a shared water link, and shared locations.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MapOverlaysJobsTest {
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear(); catalog(null) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)
    private val smartinsko = "https://www.ribiskekarte.si/revirji/smartinsko-jezero"
    private val bled = "https://www.ribiskekarte.si/revirji/blejsko-jezero"

    // The catalog snapshot the app shares in this JVM; null loads the bundled one afresh.
    private fun catalog(snapshot: CompletableDeferred<Catalog1224.Snapshot>?) =
        Catalog1224::class.java.getDeclaredField("pending").apply { isAccessible = true }.set(null, snapshot)

    private fun signIn() {
        app.signIn()
        app.skipHints()
    }

    private fun map(): RetainedMapView = app.map()!!

    private fun marker(title: String) = map().overlays.filterIsInstance<Marker>().firstOrNull { it.title == title }

    // Lets the map's posted work and its animations run.
    private fun settle() {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()
    }

    private fun auth(email: String, password: String) = runBlocking { "Bearer " + SupabaseApi().login(Credentials(email, password)).access_token.orEmpty() }

    // The intent reaches the running app as a notification's or a link's tap does.
    private fun deliver(intent: Intent) = compose.runOnUiThread {
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, intent)
    }

    @Test
    fun lokacijaZoomsTheMapToTheFixAndReportsItsAccuracy() {
        signIn()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.05
            longitude = 14.5
            accuracy = 12.3f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // As on a device, the network provider that the map's location dot listens to is on.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        }
        compose.onNodeWithText("Lokacija").performClick()
        app.waitFor("Zemljevid je premaknjen na tvojo lokacijo. Natančnost: ±13 m")
        settle()
        compose.shot("map-located")
        val map = map()
        assertEquals(46.05, map.mapCenter.latitude, 0.01)
        assertEquals(14.5, map.mapCenter.longitude, 0.01)
        assertEquals(GeoPoint(46.05, 14.5), map.overlays.filterIsInstance<MyLocationNewOverlay>().single().myLocation)
        // The 10 km box round the fix fills the view.
        val box = map.boundingBox
        assertTrue(box.toString(), box.latitudeSpan in 0.15..0.6 && box.contains(GeoPoint(46.14, 14.5)) && box.contains(GeoPoint(45.96, 14.5)))
    }

    // The account screen replaces the map home without a pause; the map comes back where the user left it.
    @Test
    fun theMapKeepsItsViewAcrossTheAccountScreen() {
        signIn()
        val before = map()
        compose.runOnUiThread {
            before.controller.setZoom(12.0)
            before.controller.setCenter(GeoPoint(46.36, 14.09))
        }
        app.openAccount()
        // "‹ Račun" answers once the account's data has loaded, so it is tapped again as a user would.
        repeat(20) {
            if (app.map().let { it == null || it === before }) {
                runCatching { compose.onNodeWithText("‹ Račun").performClick() }
                Thread.sleep(500)
                compose.waitForIdle()
            }
        }
        settle()
        val after = map()
        assertTrue(before.isReleased && after !== before)
        assertEquals(46.36, after.mapCenter.latitude, 0.001)
        assertEquals(14.09, after.mapCenter.longitude, 0.001)
        assertEquals(12.0, after.zoomLevelDouble, 0.01)
    }

    @Test
    fun aMarkerTapSelectsItsWaterAndTheMapShowsItsOutline() {
        // The bundled catalog holds no outlines (no water-geometries134.json asset), so Šmartinsko jezero gets one
        // in the catalog snapshot the app shares.
        val ring = listOf(46.26 to 15.26, 46.275 to 15.26, 46.275 to 15.29, 46.26 to 15.29, 46.26 to 15.26)
        val loaded = Catalog1224.load(compose.activity)
        val waters = loaded.waters.map { (water, type) ->
            (if (water.sourceUrl == smartinsko) water.copy(geometry134 = WaterGeometry134(listOf(ring), 46.26, 15.26, 46.275, 15.29, "https://www.gov.si/")) else water) to type
        }
        catalog(CompletableDeferred(loaded.copy(waters = waters)))
        signIn()
        compose.waitUntil(30_000) { marker("Šmartinsko jezero") != null }
        settle()
        compose.shot("map-markers")
        val map = map()
        val at = map.projection.toPixels(GeoPoint(46.267, 15.275), null)
        // A finger down and up on the marker; the map's gesture detector confirms the single tap.
        compose.runOnUiThread {
            val down = SystemClock.uptimeMillis()
            map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x.toFloat(), at.y.toFloat(), 0))
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0))
        }
        settle()
        app.waitFor("RD Celje")
        settle()
        compose.shot("map-selected-outline")
        val outline = map.overlays.filterIsInstance<FolderOverlay>().flatMap { it.items }.filterIsInstance<Polyline>().single()
        assertEquals(ring.map { GeoPoint(it.first, it.second) }, outline.actualPoints.map { GeoPoint(it.latitude, it.longitude) })
        // The map shows the outline's bounds.
        assertTrue(map.boundingBox.toString(), map.boundingBox.contains(GeoPoint(46.275, 15.26)) && map.boundingBox.contains(GeoPoint(46.26, 15.29)) && map.zoomLevelDouble >= 12)
    }

    @Test
    fun recentOwnCatchesShowAsMarkersAtTheirWater() {
        val auth = auth("user@fenvania.test", "Ribic-geslo-1")
        runBlocking {
            val fields = mapOf("lake_id" to "1", "caught_at" to "2025-06-01T08:00:00Z", "fish_species" to "Ščuka", "weight_kg" to "3.1")
                .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
            val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
            SupabaseApi().saveCatch(auth, fields, photo)
        }
        // Recent catches were switched on earlier; the map keeps that per connection.
        val connection = compose.activity.getSharedPreferences("connection", Context.MODE_PRIVATE)
        compose.activity.getSharedPreferences("water-points-" + (connection.getString("address", "") + "|" + connection.getString("account", "")).hashCode(), Context.MODE_PRIVATE)
            .edit().putBoolean("recent-enabled", true).commit()
        signIn()
        compose.waitUntil(30_000) { marker("Ščuka · 2025-06-01") != null }
        settle()
        compose.shot("map-recent-catches")
        assertEquals(GeoPoint(46.3636, 14.0938), marker("Ščuka · 2025-06-01")!!.position)
    }

    @Test
    fun aWaterNotificationAndASharedWaterLinkSelectTheirWater() {
        signIn()
        // Notices1224 posts the notice water's weather warning (ARSO warns of rain in osrednja Slovenija that day).
        val now = Instant.parse("2025-07-14T10:00:00Z")
        WebClock.clock = Clock.fixed(now, ZoneOffset.UTC)
        val context = compose.activity.application
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notices1224.prefs(context).edit().putString("water", "Ljubljanica").putFloat("lat", 46.05f).putFloat("lon", 14.5f)
            .putBoolean("weather", true).commit()
        assertTrue(checkConditions1224(context, OkHttpClient(), now = now))
        val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        deliver(shadowOf(notice.contentIntent).savedIntent)
        app.waitFor("RD Vrhnika")
        settle()
        compose.shot("map-notice-water")
        assertEquals(45.964, map().mapCenter.latitude, 0.001)
        assertEquals(14.0, map().zoomLevelDouble, 0.01)

        deliver(Intent(compose.activity, MainActivity::class.java).putExtra("rd_water", waterLink134(smartinsko)))
        app.waitFor("RD Celje")
        compose.shot("map-link-water")
        compose.onNodeWithText("Šmartinsko jezero").assertExists()
    }

    @Test
    fun confirmedSharedLocationsMoveTheirWatersAtTheStartAndOnAPull() {
        val admin = auth("admin@fenvania.test", "Admin-geslo-1")
        fun confirm(url: String, lat: Double, lon: Double) = runBlocking {
            SupabaseApi().v12(admin, "propose_location", mapOf("catalog_url" to url, "latitude" to lat, "longitude" to lon, "confirm" to true))
        }
        confirm(bled, 46.3625, 14.0952)
        signIn()
        compose.waitUntil(30_000) { marker("Blejsko jezero")?.position == GeoPoint(46.3625, 14.0952) }

        // A pull down on the open water's panel refreshes the locations confirmed since.
        confirm(smartinsko, 46.2712, 15.2801)
        deliver(Intent(compose.activity, MainActivity::class.java).putExtra("rd_water", waterLink134(smartinsko)))
        app.waitFor("RD Celje")
        compose.onNodeWithText("RD Celje").performTouchInput { swipeDown(centerY, centerY + 400f, 300) }
        compose.waitUntil(30_000) { marker("Šmartinsko jezero")?.position == GeoPoint(46.2712, 15.2801) }
        settle()
        compose.shot("map-pulled")
    }
}
