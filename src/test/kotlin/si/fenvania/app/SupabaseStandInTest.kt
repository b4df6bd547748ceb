package si.fenvania.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

/**
 * SupabaseApi.kt does not compile yet in this branch, so this goes to the app's Supabase URL (SupabaseApi's default
 * base and key) with a plain OkHttpClient(), as SupabaseApi's own clients are built; the JVM settings of Stubs
 * point it at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SupabaseStandInTest {
    private val base = "https://supabase-project.example"
    private val key = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    private lateinit var client: OkHttpClient

    @Before
    fun startStandIns() {
        Stubs.start().reset()
        // Built after start(): a client takes the trust store that is set when it is built.
        client = OkHttpClient()
    }

    private fun send(path: String, token: String? = null, method: String = "GET", body: String? = null): Pair<Int, String> {
        val request = Request.Builder().url(base + path).header("apikey", key)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { if (method == "POST") header("Prefer", "return=representation") }
            .build()
        return client.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    @Test
    fun seedUserSignsInAndReadsBackOwnRows() {
        val (status, session) = send("/auth/v1/token?grant_type=password", method = "POST",
            body = """{"email":"user@fenvania.test","password":"Ribic-geslo-1"}""")
        assertEquals(200, status)
        val token = JsonParser.parseString(session).asJsonObject["access_token"].asString

        val profile = JsonParser.parseString(send("/rest/v1/rd_profiles?select=nickname&limit=1", token).second) as JsonArray
        assertEquals("Ribič Jure", (profile[0] as JsonObject)["nickname"].asString)

        assertEquals(201, send("/rest/v1/rd_favorites", token, "POST", """{"lake_id":2}""").first)
        assertEquals("""[{"lake_id":2}]""", send("/rest/v1/rd_favorites?select=lake_id&order=lake_id", token).second)
    }
}
