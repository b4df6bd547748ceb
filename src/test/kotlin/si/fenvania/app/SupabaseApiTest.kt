/*
 * Drives SupabaseApi against a MockWebServer, which answers from its queue in the order the
 * responses were enqueued. takeRequest hands back the calls in the order they arrived, so each
 * test pairs its enqueues with its api calls one for one. The cases are the login body and
 * headers, a single refresh and retry after a 401, and error statuses and a dead connection turned
 * into ApiFailure. They also cover the Prefer header on an insert and the replay of a queued
 * outbox entry.
 */
package si.fenvania.app

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// SupabaseApi against a local server: what it sends, how it reads answers and errors.
@RunWith(RobolectricTestRunner::class)
class SupabaseApiTest {
    /**
     * Started during construction, so each test instance, which JUnit creates afresh for every
     * test, has its own server and queue.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The trailing slash is trimmed so that the paths the api appends begin with a single slash,
     * as the path assertions expect.
     */
    private val api = SupabaseApi(server.url("/").toString().trimEnd('/'), "test-key")
    /**
     * The user body that journalOwner134 reads in the outbox test.
     */
    private val user = """{"id":"6f1c2b1e-0000-4000-8000-000000000001","email":"user@fenvania.test"}"""

    @After
    fun stop() = server.shutdown()

    /**
     * Responses default to 200; the tests pass 401, 409, 403 or 201 where a case needs it.
     */
    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun loginSendsPasswordGrantAndExpiredTokenIsRefreshedOnce() = runBlocking {
        // The queue order is the whole scenario: login gets a1/r1, the first nickname call gets
        // 401, the refresh gets a2/r2, and the retry gets the row.
        server.enqueue(json("""{"access_token":"a1","refresh_token":"r1"}"""))
        server.enqueue(json("""{"message":"JWT expired"}""", 401))
        server.enqueue(json("""{"access_token":"a2","refresh_token":"r2"}"""))
        server.enqueue(json("""[{"nickname":"Ščuka"}]"""))
        val rotated = mutableListOf<String>()
        // The callback collects every refresh token the api reports, so the list holds both the
        // login's token and the refreshed one.
        api.rememberRotation { rotated += it }

        assertEquals("a1", api.login(Credentials("user@fenvania.test", "geslo-123")).access_token)
        val login = server.takeRequest()
        assertEquals("/auth/v1/token?grant_type=password", login.path)
        assertEquals("test-key", login.getHeader("apikey"))
        assertEquals("user@fenvania.test", JsonParser.parseString(login.body.readUtf8()).asJsonObject.str("email"))

        assertEquals("Ščuka", api.nickname("Bearer a1"))
        assertEquals("Bearer a1", server.takeRequest().getHeader("Authorization"))
        // The request after the 401 must be the refresh, and it must carry the login's refresh
        // token.
        val refresh = server.takeRequest()
        assertEquals("/auth/v1/token?grant_type=refresh_token", refresh.path)
        assertEquals("r1", JsonParser.parseString(refresh.body.readUtf8()).asJsonObject.str("refresh_token"))
        assertEquals("Bearer a2", server.takeRequest().getHeader("Authorization"))
        // Exactly two entries means the refresh ran once.
        assertEquals(listOf("r1", "r2"), rotated)
    }

    @Test
    fun failuresBecomeApiFailuresWithTheirMessages() = runBlocking {
        server.enqueue(json("""{"code":"40001"}""", 409))
        server.enqueue(json("""{"code":"42501"}""", 403))
        try {
            // fail() runs only if the call returns instead of throwing.
            api.media134("Bearer a", "save_photos"); fail()
        } catch (e: SupabaseApi.ApiFailure) {
            assertEquals(409, e.status)
            // Only the start of the 409 message is fixed, so anything after it is left free.
            assertTrue(e.message!!.startsWith("Podatki so se spremenili na drugi napravi."))
        }
        try {
            api.reports1222("Bearer a"); fail()
        } catch (e: SupabaseApi.ApiFailure) {
            assertEquals("Dostop ni dovoljen. Preveri potrditev e-pošte.", e.message)
        }
        // With the server down there is no HTTP answer at all, and the failure still arrives as
        // ApiFailure, with status 0.
        server.shutdown()
        try {
            api.reports1222("Bearer a"); fail()
        } catch (e: SupabaseApi.ApiFailure) {
            assertEquals(0, e.status)
        }
    }

    @Test
    fun addSpecimenAsksForTheRowItReads() = runBlocking {
        server.enqueue(json("""[{"id":7,"name":"Krap"}]""", 201))
        // The name goes out trimmed, and the result is built from the returned row: id 7 appears
        // only in the response.
        assertEquals(ManualSpecimen(7, "Krap"), api.addSpecimen("Bearer a", 3, " Krap "))
        val request = server.takeRequest()
        assertEquals("return=representation", request.getHeader("Prefer"))
        assertEquals("""{"lake_id":3,"name":"Krap"}""", request.body.readUtf8())
    }

    @Test
    fun queuedSessionIsReplayedAndLeavesTheOutbox() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // configureLocal receives the application context before the owner is read and the outbox
        // is filled.
        api.configureLocal(context)
        server.enqueue(json(user))
        val owner = api.journalOwner134("Bearer a")
        // The owner request is taken off the server's log so that the next takeRequest returns the
        // replay.
        server.takeRequest()
        // The outbox is opened for the owner the api reported, and syncPending replays from it in
        // this test.
        val outbox = JournalOutbox(context, owner)
        outbox.put(JsonObject().apply {
            addProperty("id", "0b8c0a4e-0000-4000-8000-000000000002"); addProperty("kind", "session")
            addProperty("session_id", "0b8c0a4e-0000-4000-8000-000000000002"); addProperty("new", true)
            addProperty("created_at", "2026-12-01T06:00:00Z")
            add("values", JsonObject().apply { addProperty("session_date", "2026-12-01") })
        })
        // An empty 201 body is accepted as a successful replay.
        server.enqueue(json("", 201))
        api.syncPending("Bearer a")
        val replay = server.takeRequest()
        assertEquals("POST", replay.method)
        assertEquals("/rest/v1/rd_fishing_sessions", replay.path)
        assertEquals("2026-12-01", JsonParser.parseString(replay.body.readUtf8()).asJsonObject.str("session_date"))
        // After a successful replay the entry is no longer in the pending list.
        assertEquals(emptyList<JsonObject>(), api.pendingEntries("Bearer a"))
    }
}
