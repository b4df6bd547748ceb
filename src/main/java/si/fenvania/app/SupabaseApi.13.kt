package si.fenvania.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class SupabaseApi(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient(),
) : Api {
    class ApiFailure(val status: Int, message: String) : IOException(message)

    suspend fun navigationHidden134(auth: String) = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_runtime_settings", auth = auth, query = mapOf("select" to "id,hide_catalog", "id" to "eq.1"))).single().asJsonObject.flag("hide_catalog")
    }

    suspend fun runtimeSettings(auth: String): RuntimeSettings = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_runtime_settings", auth = auth, query = mapOf("id" to "eq.1")))
            .apply { require(size() == 1) { "Nastavitve povezave niso dosegljive" } }[0]
            .let { gson.fromJson(it, RuntimeSettings::class.java) }
    }

    suspend fun updateSettings(auth: String, settings: RuntimeSettings) = withContext(Dispatchers.IO) {
        require(isAdmin(auth)) { "Samo skrbnik lahko spreminja povezavo" }
        // A blank URL may be saved, but routing in "home" mode then rejects it.
        if (settings.home_api_url.isNotBlank()) validateHomeUrl(settings.home_api_url)
        // Exactly one updated row must come back; an update that matched no row is refused rather
        // than treated as success.
        require(array(call("/rest/v1/rd_runtime_settings", "PATCH", auth, json(settings), mapOf("id" to "eq.1"), true)).size() == 1) { "Sprememba povezave ni dovoljena" }
    }

    fun routed(settings: RuntimeSettings): Api = if (settings.backend_mode == "home") {
        validateHomeUrl(settings.home_api_url)
        HomeApi(this, settings.home_api_url, client)
    } else this

    // Checks that the home server is a compatible build and accepts this user's login.
    suspend fun testHome(auth: String, url: String) = withContext(Dispatchers.IO) {
        validateHomeUrl(url)
        val base = url.trimEnd('/')
        val health = client.newCall(Request.Builder().url("$base/health").build()).execute().use {
            require(it.isSuccessful) { "Strežnik ni dosegljiv" }
            gson.fromJson(it.body!!.string(), JsonObject::class.java)
        }
        require(health["mode"]?.asString == "supabase-direct-home") { "Strežnik potrebuje združljivo različico Ribiškega dnevnika" }
        val me = client.newCall(Request.Builder().url("$base/me").header("Authorization", auth).build()).execute().use {
            require(it.isSuccessful) { "Strežnik ne potrdi prijave" }
            gson.fromJson(it.body!!.string(), JsonObject::class.java)
        }
        // The home server must resolve this login to the same id as here; a server tied to another
        // project fails this check.
        require(me["id"]?.asString == identity(auth)) { "Strežnik je povezan z drugim projektom" }
    }

    /**
     * toHttpUrl throws on unparsable input. Credentials, query and fragment are refused because
     * paths are appended to this base.
     */
    private fun validateHomeUrl(value: String) {
        val base = value.toHttpUrl()
        require(
            base.isHttps &&
                base.username.isEmpty() &&
                base.password.isEmpty() &&
                base.query == null &&
                base.fragment == null,
        ) {
            "Vnesi HTTPS naslov brez gesel in parametrov"
        }
    }
}
