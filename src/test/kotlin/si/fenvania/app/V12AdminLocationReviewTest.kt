package si.fenvania.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The admin approves a suggested water location on the V12 admin screen's review tab, against the stand-in's rd_v12.
// V12AdminScreen reads the asset catalog.json (added on main in 2cf1841).
@RunWith(RobolectricTestRunner::class)
class V12AdminLocationReviewTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun approvedSuggestionBecomesTheWatersLocation() {
        val api = SupabaseApi()
        val token = runBlocking { api.login(Credentials("admin@fenvania.test", "Admin-geslo-1")).access_token!! }
        val url = "https://www.ribiskekarte.si/revirji/blejsko-jezero"
        runBlocking { api.v12("Bearer $token", "propose_location", mapOf("catalog_url" to url, "latitude" to 46.3636, "longitude" to 14.0938)) }

        compose.setContent { V12AdminScreen(api, ApplicationProvider.getApplicationContext(), token) {} }
        // The first tab's users arrive last in the load, after which the tabs unlock.
        compose.waitUntil(10_000) { count("user@fenvania.test") > 0 }
        compose.onNodeWithText("Pregled").performSemanticsAction(SemanticsActions.OnClick)
        // The proposal's card shows as soon as admin_data arrives; its buttons unlock when the whole load is done.
        compose.waitUntil(10_000) { count("46.3636, 14.0938") > 0 && compose.onAllNodes(hasText("Odobri") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Odobri").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { count("Ni novih predlogov.") > 0 }

        val saved = runBlocking { api.v12("Bearer $token", "locations").asJsonArray.map { it.asJsonObject } }
        assertEquals(listOf(url to "46.3636"), saved.map { str(it, "catalog_url") to str(it, "latitude") })
    }

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size
}
