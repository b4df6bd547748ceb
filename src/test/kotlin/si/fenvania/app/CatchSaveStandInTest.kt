package si.fenvania.app

import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The app's catch save, catch edit and fishing times through SupabaseApi, against the stand-in's functions.
@RunWith(RobolectricTestRunner::class)
class CatchSaveStandInTest {
    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun savedCatchComesBackInItsDaysSessionAndAStaleEditIsRefused() = runBlocking {
        val api = SupabaseApi()
        val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
        val fields = mapOf("lake_id" to "1", "caught_at" to "2024-06-01T22:30:00Z", "fish_species" to "Ščuka", "weight_kg" to "2.5")
            .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        // The multipart save answers with a map whose "id" is the new catch's key; getValue fails
        // the test if that key is absent.
        val id = api.saveCatch(auth, fields, photo).getValue("id")

        val saved = api.catches(auth).single()
        assertEquals(listOf(id, 0L), listOf(saved.id, saved.revision134))
        // 22:30 UTC is already the next day in Ljubljana.
        val session = api.fishingSessions(auth).single()
        assertEquals(listOf(saved.session_id, "2024-06-02", "Blejsko jezero"), listOf(str(session, "id"), str(session, "session_date"), str(session, "lake_name")))

        api.editCatch134(auth, saved, mapOf("weight_kg" to 3.0), "edit-1")
        assertEquals(listOf(3.0, 1L), api.catches(auth).single().let { listOf(it.weight_kg, it.revision134) })
        // Passes saved again, still at revision 0 while the stored row is now at 1, so this edit
        // is the stale one.
        val stale = assertThrows(SupabaseApi.ApiFailure::class.java) { runBlocking { api.editCatch134(auth, saved, mapOf("weight_kg" to 4.0), "edit-2") } }
        assertTrue(stale.message!!.startsWith("Ulov se je spremenil"))

        // Ljubljana, midsummer: sunrise about 03:12 UTC and sunset about 18:57 UTC, each widened by an hour.
        val (start, end) = arsoBoundaries1224(api.daylight(auth, 46.05, 14.51, "2024-06-21"), "2024-06-21", 46.05, 14.51)
        // The expected times are given only to the minute, so the delta allows 180 seconds either
        // way; epoch seconds become doubles to use the delta overload.
        assertEquals(Instant.parse("2024-06-21T02:12:00Z").epochSecond.toDouble(), start.epochSecond.toDouble(), 180.0)
        assertEquals(Instant.parse("2024-06-21T19:57:00Z").epochSecond.toDouble(), end.epochSecond.toDouble(), 180.0)
    }
}
