/*
 * Calls the journal's load function ownJournal1222Reload and the DeleteCatchAction directly,
 * without any screen. Plain mutableStateOf holders are passed where a screen would pass its state.
 * First the test checks that a load fills rows, sessions and status and writes a cache under the
 * key "test:journal". Then it checks that two quick deletes leave only the second one pending, and
 * that after its job ends only the first catch remains, both on the server and in rows.
 */
package si.fenvania.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The own journal's load and delete job (ownJournal1222Reload, DeleteCatchAction) against the Supabase stand-in.
@RunWith(RobolectricTestRunner::class)
class OwnJournalStandInTest {
    @Before
    fun startStandIns() {
        // Resetting before each test makes the two catches seeded below the only ones on the
        // server.
        Stubs.start().reset()
    }

    @Test
    fun journalLoadsAndCachesAndOnlyTheLatestDeleteReachesTheServer() = runTest {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val api = SupabaseApi()
        val auth = runBlocking { "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token }
        listOf("2024-06-01T08:00:00Z", "2024-06-02T08:00:00Z").forEach { at ->
            val fields = mapOf("lake_id" to "1", "caught_at" to at, "fish_species" to "Krap")
                .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
            val photo = MultipartBody.Part.createFormData("image", "fish.jpg", byteArrayOf(-1, -40, -1, -32, 1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
            runBlocking { api.saveCatch(auth, fields, photo) }
        }
        val loaded = mutableStateOf(false)
        val rows = mutableStateOf<List<CatchItem>>(emptyList())
        val waters = mutableStateOf<List<Lake>>(emptyList())
        val sessions = mutableStateOf<List<JsonObject>>(emptyList())
        val tripDetails = mutableStateOf<List<JsonObject>>(emptyList())
        val status = mutableStateOf("Nalaganje …")
        // The same SupabaseApi object is passed in both positions that take it; runBlocking lets
        // the load finish before the asserts.
        runBlocking { ownJournal1222Reload(api, auth, loaded, api, rows, waters, sessions, tripDetails, status, context, "test:journal") }
        // The status starts as "Nalaganje …", so an empty status after loading shows the load
        // completed; both seeded catches are in rows.
        assertEquals(listOf(true, 2, ""), listOf(loaded.value, rows.value.size, status.value))
        // Both catches are on lake 1, so every session carries the single lake_name "Blejsko
        // jezero".
        assertEquals(setOf("Blejsko jezero"), sessions.value.map { str(it, "lake_name") }.toSet())
        // The cache is read under the key given to the load; !! fails the test if nothing was
        // cached.
        assertEquals(2, runBlocking { cachedOwnJournal(context, "test:journal") }!!.getAsJsonArray("catches").size())

        // A second delete within the grace period drops the first one before it reaches the server.
        val deleteJob = mutableStateOf<Job?>(null)
        val pending = mutableStateOf<Int?>(null)
        // The destructuring needs at least two rows, which the size assertion above guarantees.
        val (first, second) = rows.value
        listOf(first, second).forEach {
            // Each action is built and invoked at once with runTest's scope, where its delete job
            // is launched.
            DeleteCatchAction(it, this, deleteJob, pending, api, auth, api, loaded, rows, waters, sessions, tripDetails, status, context, "test:journal")()
        }
        // pending holds the id of the latest requested delete; the second request replaced the
        // first.
        assertEquals(second.id, pending.value)
        deleteJob.value!!.join()
        // After the job ends, pending is cleared and the reloaded list holds only the first catch.
        assertEquals(listOf(null, listOf(first.id)), listOf(pending.value, rows.value.map { it.id }))
        // A fresh server query confirms the state, not just the local list.
        assertEquals(listOf(first.id), runBlocking { api.catches(auth) }.map { it.id })
    }
}
