package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import si.fenvania.stubs.Stubs
import com.google.gson.JsonObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID

// The map home's six-section bar and its header menu, through MainActivity, against the stand-ins. Each bar
// entry is opened from the one before, so each also closes the screen that was open.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MapHomeNavigationTest {
    private val stubs = Stubs.start().also { it.reset(); NoticeSession1224.clear() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = AppDriver(compose)

    // Signed in, past the first-steps hints.
    private fun signIn(email: String = "user@fenvania.test", password: String = "Ribic-geslo-1") {
        app.signIn(email, password)
        app.skipHints()
    }

    private fun open(entry: String) = compose.onNodeWithText(entry).performClick()

    private fun menu(item: String) {
        open("Meni")
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun eachSectionOfTheBarOpensItsScreen() {
        publishCatch("user@fenvania.test", "Ribic-geslo-1", "Krap", "2024-06-01T06:30:00Z")
        signIn()
        open("Statistika")
        app.waitFor("Ulovi: 1")
        compose.shot("maphome-statistics")
        open("Moj dnevnik")
        app.waitFor("Krap")
        compose.shot("maphome-journal")
        open("Javna evidenca")
        app.waitFor("Vaš ulov")
        compose.shot("maphome-public")
        open("Katalog revirjev")
        app.waitFor("Bohinjsko jezero")
        compose.shot("maphome-catalog")
        open("O ribiškem dnevniku")
        app.waitFor("Ribiški dnevnik povezuje tvoje vode")
        compose.shot("maphome-about")
        open("Zemljevid voda")
        app.waitFor("Poišči vode")
        open("© OpenStreetMap")
        app.waitFor("OpenStreetMap contributors")
        compose.shot("maphome-map")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Zemljevid: © OpenStreetMap contributors").assertDoesNotExist()
    }

    // The header menu: the catch form and a new trip in the own journal, account settings with the entry to the
    // admin screens. A trip is under way, so "Nov izlet" answers in the journal that one is running.
    @Test
    fun theMenuOpensTheCatchFormANewTripAndTheAccountWithItsAdminScreens() {
        val admin = stubs.supabase.project.users.first { it.email == "admin@fenvania.test" }
        val trip = UUID.randomUUID().toString()
        stubs.supabase.project.rows("rd_fishing_sessions") += JsonObject().apply {
            addProperty("id", trip)
            addProperty("owner_id", admin.id)
            addProperty("lake_id", 1)
            addProperty("session_date", "2024-06-01")
        }
        stubs.supabase.project.rows("rd_trip_details") += JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("owner_id", admin.id)
            addProperty("session_id", trip)
            addProperty("started_at", "2024-06-01T05:00:00Z")
        }
        signIn("admin@fenvania.test", "Admin-geslo-1")
        open("Meni")
        compose.shot("maphome-menu")
        compose.onNodeWithText("Dnevnik ulovov").performClick()
        app.waitFor("Shrani ulov")
        compose.shot("maphome-menu-catch")
        menu("Nov izlet")
        app.waitFor("Ribolov že poteka")
        compose.shot("maphome-menu-trip")
        menu("Urejanje računa")
        app.waitFor("‹ Račun")
        compose.onNodeWithText("Pomoč").performClick()
        app.waitFor("Administratorske nastavitve")
        compose.shot("maphome-menu-account")
    }

    // The public catalog's species field and chips narrow the public catches: a species, the flowing waters, the
    // last month, a fish. The screen is tall enough to hold the whole list.
    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    fun theExtendedPublicCatalogNarrowsTheCatches() {
        val recent = Instant.now().minus(Duration.ofDays(3)).toString()
        publishCatch("user@fenvania.test", "Ribic-geslo-1", "Lipan", "2024-06-01T06:30:00Z")
        publishCatch("user@fenvania.test", "Ribic-geslo-1", "Krap", recent)
        publishCatch("admin@fenvania.test", "Admin-geslo-1", "Klen", recent, lakeId = "2")
        signIn()
        open("Javna evidenca")
        fun shows(vararg species: String) = compose.waitUntil(10_000) {
            listOf("Lipan", "Krap", "Klen").all { fish ->
                compose.onAllNodes(hasText("$fish · 20", substring = true)).fetchSemanticsNodes().isNotEmpty() == fish in species
            }
        }
        shows("Lipan", "Krap", "Klen")
        // A loaded list no longer tells screen readers that it is loading.
        compose.waitUntil(10_000) {
            compose.onNodeWithTag("public-journal-list").fetchSemanticsNode().config.getOrNull(SemanticsProperties.StateDescription) == ""
        }
        compose.onNode(hasSetTextAction() and hasText("Vrsta rib")).performTextInput("Lipan")
        shows("Lipan")
        compose.onNode(hasSetTextAction() and hasText("Vrsta rib")).performTextClearance()
        open("Tekoče vode")
        shows("Klen")
        open("Mesečni")
        shows("Krap", "Klen")
        compose.onNode(hasScrollAction() and hasAnyAncestor(hasTestTag("public-filters"))).performScrollToNode(hasText("Lipan"))
        compose.onNode(hasText("Lipan") and hasClickAction()).performClick()
        shows("Lipan")
        compose.shot("maphome-public-filtered")
    }

    // Liking another angler's catch and adding one's own shared catch, on the public journal's latest cards.
    @Test
    fun aSignedInUserLikesACatchAndAddsAnOwnSharedCatchInThePublicJournal() {
        val own = publishCatch("user@fenvania.test", "Ribic-geslo-1", "Ščuka", "2024-06-01T06:30:00Z")
        val other = publishCatch("admin@fenvania.test", "Admin-geslo-1", "Krap", "2024-06-02T06:30:00Z")
        val user = stubs.supabase.project.users.first { it.email == "user@fenvania.test" }
        signIn()
        open("Javna evidenca")
        app.waitFor("Vaš ulov")
        compose.shot("maphome-public-cards")
        // The latest catch first: the other angler's card, then the user's own.
        compose.onAllNodes(hasText("♥ 0"))[0].performClick()
        compose.onNodeWithText("Dodaj v svoje ulove").performClick()
        compose.waitUntil(10_000) {
            stubs.supabase.project.rows("rd_catch_likes").any { it["catch_id"].asString == other && it["user_id"].asString == user.id } &&
                stubs.supabase.project.rows("rd_shared_catches").any { it["source_post_id"].asString == own && it["owner_id"].asString == user.id }
        }
        compose.onNodeWithText("♥ 1").assertExists()
    }
}
