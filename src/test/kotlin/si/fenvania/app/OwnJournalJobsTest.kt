/*
 * Drives MainActivity's own journal under Robolectric on a fixed 411×891 dp screen, with server
 * data from Stubs. Each test seeds catches through SupabaseApi with addCatch. openJournal then
 * signs in, skips hints, opens "Moj dnevnik" and waits until the list reports fresh data, so
 * seeding must happen before openJournal. Results are checked both on screen and in the server's
 * tables through rows. Delete steps stop the Compose main clock so the ten-second grace period
 * passes in exact steps, and they turn autoAdvance back on before waiting for the server.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import java.io.File

// The own journal's jobs through MainActivity, opened from the map home's "Moj dnevnik", against the stand-ins.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class OwnJournalJobsTest {
    /**
     * This runs as a field initializer, so every test instance starts from reset server data
     * before the activity rule launches MainActivity.
     */
    private val stubs = Stubs.start().also { it.reset() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppDriver wraps this same rule, so its helpers act on the activity the rule launched.
     */
    private val app = AppDriver(compose)
    private val api = SupabaseApi()
    /**
     * Being lazy, the login happens only in tests that seed data, at most once per test instance,
     * and after the reset above. The same token is then reused by every addCatch call.
     */
    private val auth by lazy { runBlocking { "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token } }

    // A catch of the seed user on Blejsko jezero, stored as the catch form stores it; it makes its fishing day.
    private fun addCatch(vararg fields: Pair<String, String>) = runBlocking {
        // The photo is a fixed small body sent under the form field "image" as image/jpeg. No test
        // here reads it back.
        val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        // lake_id comes first in the map sum, so a caller's pair with the same key would replace
        // it. Each value becomes a text/plain part; for example addCatch("fish_species" to "Krap")
        // sends both lake_id and fish_species.
        api.saveCatch(auth, (mapOf("lake_id" to "1") + fields).mapValues { it.value.toRequestBody("text/plain".toMediaType()) }, photo)
    }

    private fun openJournal() {
        app.signIn()
        app.skipHints()
        compose.onNodeWithText("Moj dnevnik").performClick()
        // The list tag can exist before data arrives. Waiting for the "Podatki so osveženi." state
        // description, for up to 30 s, ensures the seeded catches have loaded.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasTestTag("own-journal-list") and hasStateDescription("Podatki so osveženi.")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * This reads the server's table directly rather than the app's state, so asserts see what
     * actually reached the backend.
     */
    private fun rows(table: String) = stubs.supabase.project.rows(table)


    @Test
    fun theNavigationOpensTheFilterExportAndToolsPanels() {
        openJournal()
        // The three buttons switch panels; opening export replaces the filter panel, as the later
        // check for the missing "Filtri in razvrščanje" title shows.
        compose.onNodeWithContentDescription("Filtri").performClick()
        app.waitFor("Filtri in razvrščanje")
        compose.shot("ownjournal-filters")
        compose.onNodeWithContentDescription("Izvoz").performClick()
        app.waitFor("CSV in PDF vključujeta")
        compose.onNodeWithText("Filtri in razvrščanje").assertDoesNotExist()
        compose.onNodeWithContentDescription("Orodja").performClick()
        app.waitFor("Sinhroniziraj zdaj")
        compose.shot("ownjournal-tools")
    }

    @Test
    fun anUndoneDeleteKeepsTheCatchAndAnotherIsDeletedAfterTheWait() {
        addCatch("caught_at" to "2024-06-01T08:00:00Z", "fish_species" to "Krap")
        addCatch("caught_at" to "2024-06-02T08:00:00Z", "fish_species" to "Linj")
        openJournal()
        // Scrolling brings the catch rows into composition, so their "Izbriši" nodes exist to be
        // clicked by index.
        compose.onNodeWithTag("own-journal-list").performScrollToNode(hasText("Krap"))
        // The clock stands still while the notice shows, so that the wait of ten seconds is the test's to pass.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("Izbriši")[0].performClick()
        // One second of frames lets the delete notice appear while the ten-second wait has not yet
        // run out.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Izbris bo izveden čez 10 sekund.").assertExists()
        compose.shot("ownjournal-delete-notice")
        compose.onNodeWithText("Razveljavi").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // After the undo, index 1 targets the other row; the final assertion that only "Linj" is
        // left shows this deleted "Krap".
        compose.onAllNodesWithText("Izbriši")[1].performClick()
        // Eleven seconds passes the ten-second wait with a margin, so the delayed delete fires.
        compose.mainClock.advanceTimeBy(11_000)
        // With the clock frozen, the delete's network call and recomposition would not finish, so
        // autoAdvance is restored before polling the server.
        compose.mainClock.autoAdvance = true
        compose.waitUntil(10_000) { rows("rd_catches").size == 1 }
        assertEquals("Linj", rows("rd_catches").single()["fish_species"].asString)
    }

    @Test
    fun fishingDaysAreEditedDeletedAddedCopiedAndOpenTheCatchForm() {
        addCatch("caught_at" to "2024-06-01T08:00:00Z", "fish_species" to "Krap")
        openJournal()
        compose.onNodeWithText("Lovni dnevi").performClick()
        // The seeded catch's fishing day is listed under its date in day-month-year form.
        app.waitFor("1. 6. 2024")
        compose.shot("ownjournal-fishing-days")
        // The catch's day gets notes, then it is deleted once its wait is over.
        compose.onNodeWithText("Spremeni").tap()
        compose.onNodeWithText("Opombe").performTextInput("Krap na koruzo")
        compose.onNodeWithText("Shrani").tap()
        // This polls the server row until the notes typed in the form are stored.
        compose.waitUntil(10_000) { rows("rd_fishing_sessions").single()["notes"]?.asString == "Krap na koruzo" }
        app.waitFor("Izbriši zaznambo")
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Izbriši zaznambo").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Izbris bo izveden čez 10 sekund.").assertExists()
        // During the grace period the session row still exists on the server; it is deleted only
        // when the wait ends.
        assertEquals(1, rows("rd_fishing_sessions").size)
        // Together with the first second this makes eleven seconds, past the ten-second wait.
        compose.mainClock.advanceTimeBy(10_000)
        compose.mainClock.autoAdvance = true
        app.waitFor("Ni zabeleženih lovnih dni.")
        // A new day on Ljubljanica, today, and its copy with the same water and notes. A day that does not exist is
        // refused first, as the date column refuses it.
        compose.onNodeWithText("Nov lovni dan").tap()
        compose.onNodeWithText("Ljubljanica").tap()
        compose.onNodeWithText("Opombe").performTextInput("Jutranji lov")
        val date = compose.onNodeWithText("Datum (LLLL-MM-DD)")
        // The date text fits the field's pattern but names a day the month does not have, so
        // saving must fail.
        date.performTextReplacement("2024-02-31")
        compose.onNodeWithText("Shrani").tap()
        app.waitFor("Podatki niso veljavni. Preveri vnos.")
        // The text is replaced in the same field node, so the chosen water and notes stay in the
        // form.
        date.performTextReplacement(today122())
        compose.onNodeWithText("Shrani").tap()
        app.waitFor("Kopiraj v nov dan")
        compose.onNodeWithText("Kopiraj v nov dan").tap()
        app.waitFor("Shrani")
        compose.onNodeWithText("Shrani").tap()
        // Two nodes with the notes text mean both the new day and its copy are listed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Jutranji lov").fetchSemanticsNodes().size == 2 }
        compose.shot("ownjournal-fishing-days-copied")
        // Both rows carry the same notes and lake_id 2, the water picked as Ljubljanica, so the
        // copy kept water and notes.
        assertEquals(listOf("Jutranji lov" to 2, "Jutranji lov" to 2), rows("rd_fishing_sessions").map { it["notes"].asString to it["lake_id"].asInt })
        // The copy chose today; the calendar's "Brez filtra" lists all days again.
        compose.onNodeWithText("Izberi").tap()
        compose.shot("ownjournal-calendar")
        compose.onNodeWithText("Brez filtra").tap()
        app.waitFor("Datum: Izberi datum")
        // A day's other button opens the catch form on that day.
        compose.onAllNodesWithText("Odstrani iz zaznambe")[0].tap()
        app.waitFor("Nov ulov")
        compose.shot("ownjournal-catch-form-for-day")
    }

    @Test
    fun aFishsHistoryOpensTheCatchFormForThatFish() {
        // The specimen belongs to lake 1, the lake addCatch uses, and its id links the catch below
        // to this fish.
        val fish = runBlocking { api.addSpecimen(auth, 1, "Stari krap") }
        // The weight reappears in the record line as "6.2 kg".
        addCatch("caught_at" to "2024-06-01T08:00:00Z", "fish_species" to "Krap", "weight_kg" to "6.2", "specimen_id" to "${fish.id}")
        openJournal()
        // Scrolling to the lower button of the pair also brings "Prikaži rekorde" into
        // composition.
        compose.onNodeWithTag("own-journal-list").performScrollToNode(hasText("Prikaži posamezne ribe"))
        compose.onNodeWithText("Prikaži rekorde").tap()
        // The record line joins species, water, date and weight with middle dots.
        app.waitFor("Krap · Blejsko jezero · 2024-06-01 · 6.2 kg")
        compose.onNodeWithText("Prikaži posamezne ribe").tap()
        app.waitFor("Stari krap")
        compose.onNodeWithText("Stari krap").tap()
        app.waitFor("Uporabi te podatke za nov ulov")
        compose.shot("ownjournal-fish-history")
        compose.onNodeWithText("Uporabi te podatke za nov ulov").tap()
        // The test waits for the catch form's "Počisti izbiro" button before taking the
        // screenshot.
        app.waitFor("Počisti izbiro")
        compose.shot("ownjournal-catch-form-for-fish")
    }
}
