package si.fenvania.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The public journal (PublicJournalTools1222) loads a published catch from the Supabase stand-in and lists it.
// Kept in src/test/pending until JournalTools1222.8.kt leaves the exclusion list (it waits on SharedWaterScreen,
// V12ScreensKt.2.kt); it passes when that call is left out.
@RunWith(RobolectricTestRunner::class)
class PublicJournalStandInTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun publishedCatchIsListed() {
        val api = SupabaseApi()
        val token = runBlocking {
            val token = api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token.orEmpty()
            val fields = mapOf("lake_id" to "1", "caught_at" to "2024-06-01T06:30:00Z", "fish_species" to "Krap", "weight_kg" to "2.5")
                .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
            val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
            val id = api.saveCatch("Bearer $token", fields, photo).getValue("id")
            api.v1221("Bearer $token", "publish", mapOf("catch_id" to id))
            token
        }
        compose.setContent { PublicJournalTools1222(api, ApplicationProvider.getApplicationContext(), token) }
        compose.waitUntil(10_000) {
            runCatching { compose.onNodeWithTag("public-journal-list").performScrollToNode(hasText("Krap · 2024-06-01 · 2.5 kg", substring = true)) }.isSuccess
        }
        compose.onNodeWithText("Krap · 2024-06-01 · 2.5 kg", substring = true).assertExists()
    }
}
