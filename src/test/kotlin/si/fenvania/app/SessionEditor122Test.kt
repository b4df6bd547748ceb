package si.fenvania.app

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The own journal's session editor saves the edited fishing day onto the same row, then reports the save.
@RunWith(RobolectricTestRunner::class)
class SessionEditor122Test {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun savingPatchesTheEditedDayAndReportsIt() {
        val api = SupabaseApi()
        val auth = runBlocking { "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token }
        val fields = mapOf("lake_id" to "1", "caught_at" to "2024-06-01T08:00:00Z", "fish_species" to "Krap")
            .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        runBlocking { api.saveCatch(auth, fields, photo) }
        val session = runBlocking { api.fishingSessions(auth) }.single()
        var saved = 0
        compose.setContent {
            SessionEditor122(api, ApplicationProvider.getApplicationContext(), auth, listOf(Lake(1, "Blejsko jezero")), session, str(session, "session_date"), null, {}, { saved++ })
        }
        compose.onNodeWithText("Opombe").performScrollTo().performTextReplacement("Veter z juga")
        compose.onNodeWithText("Noč po datumu").performScrollTo().performClick()
        compose.onNodeWithText("Shrani").performScrollTo().performClick()
        compose.waitUntil(10_000) { saved == 1 }
        val row = runBlocking { api.fishingSessions(auth) }.single()
        assertEquals(listOf(str(session, "id"), "Veter z juga", "night_after", str(session, "session_date")),
            listOf(str(row, "id"), str(row, "notes"), str(row, "period"), str(row, "session_date")))
    }
}
