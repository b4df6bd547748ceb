package si.fenvania.app

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File

// Editing a catch with per-field undo, favourite waters in the catch form, the planner's plan editor and the
// public journal's card, a trip started from the menu, each through the app's own screens against the stand-ins.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JournalEditJobsTest {
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)
    private val api = SupabaseApi()


    private fun token(email: String = "user@fenvania.test", password: String = "Ribic-geslo-1") =
        runBlocking { api.login(Credentials(email, password)).access_token }

    // Signed in past the first-use hints, with one catch of a carp on Blejsko jezero, not anonymous; gives its id.
    private fun signInWithACatch(): Int {
        app.signIn()
        app.skipHints()
        val fields = mapOf("lake_id" to "1", "caught_at" to "2024-06-01T08:00:00Z", "fish_species" to "Krap", "public_anonymous" to "false")
            .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        return runBlocking { api.saveCatch("Bearer ${token()}", fields, photo) }["id"]!!
    }

    private fun waitForRow(table: String, test: (com.google.gson.JsonObject) -> Boolean) =
        compose.waitUntil(30_000) { stubs.supabase.project.rows(table).any(test) }

    @Test
    fun aCatchEditUndoesOneFieldAndSavesTheOthers() {
        signInWithACatch()
        compose.onNodeWithText("Moj dnevnik").performClick()
        app.waitFor("Krap")
        compose.onNodeWithText("Uredi").tap()
        app.waitFor("Uredi ulovk")
        compose.onNodeWithText("Vrsta").performTextReplacement("Linj")
        compose.onNodeWithText("Teža (kg)").performTextInput("2,5")
        compose.shot("journaledit-undo")
        compose.onNodeWithTag("field-undo134-Vrsta").performClick()
        compose.onNodeWithText("Shrani").performClick()
        waitForRow("rd_catches") { it["weight_kg"]?.takeIf { w -> !w.isJsonNull }?.asDouble == 2.5 }
        assertEquals("Krap", stubs.supabase.project.rows("rd_catches").single()["fish_species"].asString)
    }

    @Test
    fun aWaterMarkedAsFavouriteIsChosenWithOneTapInTheCatchForm() {
        signInWithACatch()
        runBlocking { api.journal134("Bearer ${token()}", "start_trip", mapOf("request_id" to "trip-1", "lake_id" to 1)) }
        compose.onNodeWithText("Moj dnevnik").performClick()
        app.waitFor("Ujemi vabo")
        compose.onNodeWithText("Ujemi vabo ...").tap()
        app.waitFor("Izberi iz priljubljenih")
        compose.onNodeWithText("Izberi iz priljubljenih").tap()
        // The rows show once the ticks and the waters have loaded.
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        waitForRow("rd_favorites") { it["lake_id"]?.asInt == 1 }
        compose.onNode(hasText("Zapri") and hasAnyAncestor(isDialog())).performClick()
        app.waitFor("★ Blejsko jezero")
        compose.onNodeWithText("★ Blejsko jezero").tap()
        app.waitFor("Izbrano: Blejsko jezero")
        compose.shot("journaledit-favourite")
    }

    // The planner's plans show in the journal's tools panel ("Orodja"), as the journal's host opens it. A saved plan
    // starts a trip, which takes the place the phone gives.
    @Test
    fun aPlanOnAStarredFavouriteWaterIsSavedAndStartedWithThePhonesPlace() {
        signInWithACatch()
        val token = token()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.36; longitude = 14.09; time = System.currentTimeMillis() },
        )
        runBlocking { api.favorite1222("Bearer $token", 1, true) }
        compose.runOnUiThread {
            compose.activity.setContent {
                CompositionLocalProvider(LocalJournalLayout134 provides JournalLayout134().apply { panel = "tools" }) {
                    Journal122(api, compose.activity, token, null, api, true) {}
                }
            }
        }
        app.waitFor("Nov načrt")
        compose.onNodeWithText("Nov načrt").tap()
        compose.onNodeWithText("Izberi vodo").performClick()
        app.waitFor("★ Blejsko jezero")
        compose.shot("journaledit-plan-water")
        compose.onNodeWithText("★ Blejsko jezero").performClick()
        compose.onNodeWithText("Shrani").performClick()
        waitForRow("rd_journal_plans134") { it["revision"]?.asInt == 1 }
        val plan = stubs.supabase.project.rows("rd_journal_plans134").single()
        assertEquals(listOf("Blejsko jezero", "07:00", "11:00", 1), listOf(plan["water"].asString, plan["starts_at"].asString, plan["ends_at"].asString, plan["revision"].asInt))
        // The plan's buttons take taps once the save's reload is over.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Začni") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Začni").tap()
        app.waitFor("Zajemi lokacijo")
        compose.onNodeWithText("Zajemi lokacijo").performClick()
        app.waitFor("Lokacija je shranjena.")
        compose.onNodeWithText("Potrdi začetek odhoda").performClick()
        waitForRow("rd_fishing_sessions") { it["latitude"]?.asDouble == 46.36 }
    }

    // With no trip running, the map home's "Meni" → "Nov izlet" opens the planner's start dialog; the water searched
    // and picked there starts the trip, with the conditions and the note typed in the dialog.
    @Test
    fun newTripFromTheMenuStartsATripOnTheChosenWater() {
        app.signIn()
        app.skipHints()
        compose.onNodeWithText("Meni").performClick()
        compose.onNodeWithText("Nov izlet").performClick()
        app.waitFor("Začni ribolov")
        compose.onNodeWithText("Izberi vodo").performClick()
        // With no favourite or recent water the list starts empty, and a search finds the water.
        compose.onNodeWithText("Išči vodo").performTextInput("Blej")
        app.waitFor("Blejsko jezero")
        compose.onNodeWithText("Blejsko jezero").performClick()
        compose.onNodeWithText("Razmere").performTextInput("Oblačno, veter")
        compose.onNodeWithText("Opomba").performTextInput("Z gumenjakom")
        compose.onNodeWithText("Potrdi začetek odhoda").performClick()
        waitForRow("rd_fishing_sessions") { it["lake_id"]?.asInt == 1 }
        val session = stubs.supabase.project.rows("rd_fishing_sessions").single { it["lake_id"]?.asInt == 1 }
        assertEquals(listOf("Oblačno, veter", "Z gumenjakom"), listOf(session["weather_notes"]?.asString, session["notes"]?.asString))
    }

    // The public journal is shown as its caller Journal122 shows it.
    @Test
    fun aPublicCardShowsTheLoyalAnglerAndOpensItsWater() {
        val id = signInWithACatch()
        val user = stubs.supabase.project.users.first { it.email == "user@fenvania.test" }
        runBlocking {
            api.v1221("Bearer ${token("admin@fenvania.test", "Admin-geslo-1")}", "allow_nickname", mapOf("user_id" to user.id, "enabled" to true))
            api.v1222("Bearer ${token()}", "revise_v1", mapOf("id" to id, "caught_at" to "2024-06-01T08:00:00Z", "publication_policy" to "publish", "fish_species" to "Krap", "weight_kg" to "3.2", "length_cm" to "60"))
        }
        val token = token()
        compose.runOnUiThread { compose.activity.setContent { Journal122(api, compose.activity, token, null, api, false) {} } }
        // The list's catches load after the latest ones; their cards stand below them.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag("public-journal-list").performScrollToNode(hasText("Na vodi ›")) }.isSuccess }
        compose.shot("journaledit-public-card")
        compose.onNodeWithText("Na vodi ›").performClick()
        // The water's page takes the journal's place.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Javni dnevnik")).fetchSemanticsNodes().isEmpty() }
        app.waitFor("Blejsko jezero")
    }
}
