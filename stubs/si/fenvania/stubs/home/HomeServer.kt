// Stands for the home server (the Retrofit Api of the app's Api.kt that HomeApi calls when backend_mode is "home"),
// in its "supabase-direct-home" mode: it keeps no data of its own but passes each call, with the caller's Supabase
// token, to the Supabase project (here the Supabase stand-in, in process), so both backends see the same rows.
// Routes: /health, /me, /auth/refresh, /lakes, /specimens, /catches, /photo-url and /context here; the multipart
// ones (POST /catches, /match, /import/zip) in HomeUploads.kt. Errors answer {"detail": …}.
package si.fenvania.stubs.home

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.URLDecoder
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler
import si.fenvania.stubs.jsonReply
import si.fenvania.stubs.supabase.SupabaseStub

/** A reply of the Supabase project: its status, its body as text, and the response itself to pass on. */
internal class Reply(val status: Int, val text: String, val response: MockResponse) {
    val ok get() = status in 200..299
    fun json(): JsonElement = JsonParser.parseString(text)
}

/** [projectUrl] is the Supabase project's URL as the app knows it; signed photo links are made on it. */
class HomeServer(private val supabase: SupabaseStub, private val projectUrl: String) : Handler {
    /** For /context: the public web services by their own URLs; built at first use, once Stubs.start set the trust store. */
    private val web by lazy { OkHttpClient() }

    override fun handle(exchange: Exchange): MockResponse {
        val route = exchange.url.pathSegments.filter { it.isNotEmpty() }.joinToString("/")
        if (exchange.method to route == "GET" to "health") return jsonReply(200, JsonObject().apply {
            addProperty("status", "ok")
            addProperty("mode", "supabase-direct-home")
        })
        if (exchange.method to route == "POST" to "auth/refresh") return refresh(exchange)
        // Every other route needs the caller's token; Supabase says whose it is.
        val auth = exchange.header("Authorization") ?: return detail(401, "Not authenticated")
        val me = supabase("GET", "auth/v1/user", auth)
        if (!me.ok) return detail(401, "Prijava ni veljavna")
        val uid = me.json().asJsonObject["id"].asString
        val uploads = HomeUploads(this, auth, uid)
        return when (exchange.method to route) {
            "GET" to "me" -> jsonReply(200, JsonObject().apply { addProperty("id", uid) })
            "GET" to "lakes" -> supabase("GET", "rest/v1/rd_waters", auth, query = mapOf(
                "select" to "id,name,catalog_url", "order" to "name", "catalog_url" to "not.is.null",
            )).response
            "POST" to "lakes" -> supabase("POST", "rest/v1/rpc/rd_get_or_create_water", auth, exchange.json()).response
            "GET" to "specimens" -> {
                val lakeId = exchange.url.queryParameter("lake_id")?.toIntOrNull() ?: return detail(422, "lake_id manjka")
                supabase("GET", "rest/v1/rd_specimens", auth, query = mapOf(
                    "select" to "id,name", "lake_id" to "eq.$lakeId", "order" to "name",
                )).response
            }
            "POST" to "specimens" -> addSpecimen(exchange, auth)
            "GET" to "catches" -> supabase("GET", "rest/v1/rd_catches", auth, query = mapOf(
                "select" to "id,lake_id,lake:lake_name,caught_at,weight_kg,length_cm,photo_path,thumbnail_path," +
                    "temperature_c,humidity_pct,pressure_hpa,weather_code,session_id,fish_species,publication_policy," +
                    "share_exact_location,photo_sha256,fish_name,notes,specimen_id,bait,fishing_method,revision134",
                "order" to "caught_at.desc,id.desc",
            )).response
            "POST" to "catches" -> uploads.saveCatch(exchange)
            "POST" to "match" -> uploads.match(exchange)
            "POST" to "import/zip" -> uploads.importZip(exchange)
            "GET" to "photo-url" -> photoUrl(exchange, auth, uid)
            "GET" to "context" -> context(exchange)
            else -> detail(404, "Not Found")
        }
    }

    /** The refresh_token grant of Supabase, answered as the app's Token. */
    private fun refresh(exchange: Exchange): MockResponse {
        val refresh = exchange.json()?.asJsonObject?.get("refresh_token") ?: return detail(422, "refresh_token manjka")
        val reply = supabase("POST", "auth/v1/token", null, JsonObject().apply { add("refresh_token", refresh) },
            query = mapOf("grant_type" to "refresh_token"))
        if (!reply.ok) return detail(401, "Seja je potekla")
        val token = reply.json().asJsonObject
        return jsonReply(200, JsonObject().apply {
            add("access_token", token["access_token"])
            add("refresh_token", token["refresh_token"])
        })
    }

    /** Form fields lake_id and name; answers the stored row {id, name}. */
    private fun addSpecimen(exchange: Exchange, auth: String): MockResponse {
        val form = String(exchange.body, Charsets.UTF_8).split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val lakeId = form["lake_id"]?.toIntOrNull() ?: return detail(422, "lake_id manjka")
        val name = form["name"]?.trim() ?: return detail(422, "name manjka")
        val reply = supabase("POST", "rest/v1/rd_specimens", auth, JsonObject().apply {
            addProperty("lake_id", lakeId)
            addProperty("name", name)
        }, query = mapOf("select" to "id,name"), prefer = "return=representation")
        return if (reply.ok) jsonReply(200, reply.json().asJsonArray[0]) else reply.response
    }

    /** A link for the caller's own photo in fish-photos, signed for five minutes, as a JSON string. */
    private fun photoUrl(exchange: Exchange, auth: String, uid: String): MockResponse {
        val path = exchange.url.queryParameter("path") ?: return detail(422, "path manjka")
        if (!path.startsWith("$uid/") || ".." in path) return detail(403, "Fotografija ni tvoja")
        val reply = supabase("POST", "storage/v1/object/sign/fish-photos/$path", auth, JsonObject().apply { addProperty("expiresIn", 300) })
        if (!reply.ok) return reply.response
        val signed = reply.json().asJsonObject["signedURL"].asString
        return jsonReply(200, JsonPrimitive(projectUrl.trimEnd('/') + "/storage/v1" + signed))
    }

    /**
     * The place (BigDataCloud) and the current weather (Open-Meteo) at a point, as ContextData; a service that
     * fails leaves its fields null.
     */
    private fun context(exchange: Exchange): MockResponse {
        val lat = exchange.url.queryParameter("latitude")?.toDoubleOrNull()
        val lon = exchange.url.queryParameter("longitude")?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) return detail(422, "Neveljavne koordinate")
        val place = webJson("https://api.bigdatacloud.net/data/reverse-geocode-client?latitude=$lat&longitude=$lon&localityLanguage=sl")
        val current = webJson("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,relative_humidity_2m,surface_pressure,weather_code")?.getAsJsonObject("current")
        fun field(obj: JsonObject?, key: String) = obj?.get(key)?.takeUnless { it.isJsonNull }
        return jsonReply(200, JsonObject().apply {
            add("city", field(place, "city") ?: field(place, "locality"))
            add("municipality", field(place, "principalSubdivision"))
            add("temperature_c", field(current, "temperature_2m"))
            add("humidity_pct", field(current, "relative_humidity_2m"))
            add("pressure_hpa", field(current, "surface_pressure"))
            add("weather_code", field(current, "weather_code")?.asDouble?.toInt()?.let(::JsonPrimitive))
        })
    }

    private fun webJson(url: String): JsonObject? = runCatching {
        web.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            JsonParser.parseString(response.body!!.string()).asJsonObject
        }
    }.getOrNull()

    /** One call to the Supabase project with its API key and the caller's Authorization header. */
    internal fun supabase(
        method: String,
        path: String,
        auth: String?,
        body: JsonElement? = null,
        query: Map<String, String> = emptyMap(),
        prefer: String? = null,
        bytes: ByteArray? = null,
        contentType: String? = null,
    ): Reply {
        val url: HttpUrl = projectUrl.toHttpUrl().newBuilder().addPathSegments(path)
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()
        val headers = Headers.Builder().add("apikey", supabase.project.apiKeys.first()).apply {
            auth?.let { add("Authorization", it) }
            prefer?.let { add("Prefer", it) }
            if (body != null) add("Content-Type", "application/json")
            contentType?.let { add("Content-Type", it) }
        }.build()
        val response = supabase.handle(Exchange(method, url, headers, bytes ?: body?.toString()?.toByteArray() ?: ByteArray(0)))
        val status = response.status.split(' ').getOrNull(1)?.toIntOrNull() ?: 500
        return Reply(status, response.getBody()?.readUtf8().orEmpty(), response)
    }
}

internal fun detail(status: Int, message: String): MockResponse =
    jsonReply(status, JsonObject().apply { addProperty("detail", message) })

internal fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }
