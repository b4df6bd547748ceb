package si.fenvania.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

class SupabaseApi @JvmOverloads constructor(
    override val endpoint: String,
    override val key: String,
    private val gson: Gson = Gson(),
) : Api {
    private val client = OkHttpClient()

    // Separate client for third-party sources (weather, maps).
    private val external = OkHttpClient()

    override suspend fun addSpecimen(auth: String, lakeId: Int, name: String): ManualSpecimen = withContext(Dispatchers.IO) {
        val clean = name.trim()
        // Only the first returned row is read; an empty array makes get(0) throw.
        val row = array(call("/rest/v1/rd_specimens", "POST", auth, json(mapOf("lake_id" to lakeId, "name" to clean)))).get(0)
        gson.fromJson(row, ManualSpecimen::class.java)
    }

    override suspend fun saveCatch(auth: String, fields: Map<String, RequestBody>, image: MultipartBody.Part): Map<String, Int> = withContext(Dispatchers.IO) {
        // The link step runs only after the save returns; a result without "id" passes 0 as the
        // catch id.
        saveCatchOnce(auth, fields, image).also { finishCatchLink(auth, fields, it["id"] ?: 0) }
    }
    private suspend fun finishCatchLink(auth: String, fields: Map<String, RequestBody>, id: Int) {
        val fishId = fields["_public_fish_id"]?.let { bodyText(it) }.orEmpty()
        // Publishing runs only with a non-blank public fish id and the exact policy "auto-v1221";
        // "confirmed" is true only when that field reads exactly "true".
        if (fishId.isNotBlank() && fields["publication_policy"]?.let { bodyText(it) } == "auto-v1221") {
            v1221(auth, "publish", mapOf("catch_id" to id, "fish_id" to fishId, "confirmed" to (fields["_public_confirmed"]?.let { bodyText(it) } == "true")))
        }
    }
    private suspend fun saveCatchOnce(auth: String, fields: Map<String, RequestBody>, image: MultipartBody.Part?, legacy: Boolean = false): Map<String, Int> = withContext(Dispatchers.IO) {
        v1224Session = auth
        val origin = if (legacy) api else object : V1224Api {
            override val endpoint = api.endpoint
            override val key = api.key
            override suspend fun call(path: String, method: String, auth: String, body: RequestBody?, query: Map<String, Any>) = api.call(path, method, auth, body, query)
            override suspend fun ownerUpload(objectPath: String, contentType: String, body: RequestBody, auth: String) = api.ownerUpload(objectPath, contentType, body, auth)
        }
        origin.saveCatch(auth, fields, image)
    }

    /**
     * Only builds the URL, with no request. Slashes are trimmed so an endpoint ending in "/" and
     * the path "/u/1.jpg" give endpoint + "/storage/v1/object/sign/u/1.jpg".
     */
    override suspend fun photoUrl(auth: String, path: String): String = withContext(Dispatchers.IO) {
        "${endpoint.trimEnd('/')}/storage/v1/object/sign/${path.trimStart('/')}"
    }

    @Throws(IOException::class)
    private fun externalJson(url: String): JsonObject = external.newCall(Request.Builder().url(url).build()).execute().use { if (!it.isSuccessful) throw IOException("Vir ni dosegljiv"); gson.fromJson(it.body!!.string(), JsonObject::class.java) }
    suspend fun weatherAt(lat: Double, lon: Double): ContextData = withContext(Dispatchers.IO) {
            // Forecast covers two days from now; timezone=auto puts the hourly times in local time
            // at the coordinates.
            val forecast = externalJson("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&hourly=temperature_2m,wind_speed_10m,pressure_msl&timezone=auto&forecast_days=2")
            // The archive asks for the previous day only (past_days=1, forecast_days=0).
            val archive = externalJson("https://archive-api.open-meteo.com/v1/archive?latitude=$lat&longitude=$lon&hourly=surface_pressure,temperature_2m&timezone=auto&past_days=1&forecast_days=0")
            ContextData(forecast.obj("hourly"), forecast.obj("hourly_units"), archive.obj("hourly"), archive.obj("hourly_units"), null)
        }
    override suspend fun context(auth: String, lat: Double, lon: Double): ContextData = withContext(Dispatchers.IO) {
            val data = weatherAt(lat, lon)
            val map = "https://nominatim.openstreetmap.org/reverse?format=json&lat=$lat&lon=$lon&zoom=16&addressdetails=1"
            val location = client.newCall(Request.Builder().url(map).build()).execute().use { if (!it.isSuccessful) throw IOException("Zemljevid ni dosegljiv"); gson.fromJson(it.body!!.string(), JsonObject::class.java) }
            data.copy(location = location)
        }
    /**
     * Always throws IOException, so callers handle it like any failed request.
     */
    override suspend fun match(auth: String, lakeId: RequestBody, image: MultipartBody.Part): MatchResult =
        throw IOException("Samodejno prepoznavanje še ni na voljo. Primerek lahko izbereš ročno.")
    override suspend fun importZip(auth: String, file: MultipartBody.Part): ImportResult =
        throw IOException("ZIP uvoz ostaja na voljo v lokalnem strežniškem načinu.")

    suspend fun hasLegalAcceptance(auth: String): Boolean = withContext(Dispatchers.IO) {
        // True when at least one row matches both the terms and privacy version; a row for other
        // versions does not count.
        array(call("/rest/v1/rd_legal_acceptances", auth = auth, query = mapOf("select" to "terms_version", "terms_version" to "eq.2026-10-21-draft.6", "privacy_version" to "eq.2026-10-21-draft.6", "limit" to "1"))).size() > 0
    }

    suspend fun acceptLegal(auth: String): Unit = withContext(Dispatchers.IO) {
        // Checking first keeps repeated calls from inserting a second acceptance row.
        if (hasLegalAcceptance(auth)) return@withContext
        try {
            call("/rest/v1/rd_legal_acceptances", "POST", auth, json(mapOf("terms_version" to "2026-10-21-draft.6", "privacy_version" to "2026-10-21-draft.6", "terms_sha256" to "c48763bf4c6edcf9165da2ae1b56d504501257f83c474065347c9f00b31b00e3", "privacy_sha256" to "0c03ff7cdcdc612bfbd183cee5c0a39b1b4a84250a9b85a2afe136780db04bd0")))
        } catch (e: IOException) {
            // A concurrent accept may already have stored the row.
            if (!hasLegalAcceptance(auth)) throw e
        }
    }

    suspend fun isAdmin(auth: String): Boolean = withContext(Dispatchers.IO) {
        // Any readable row counts, so this depends on which rows the server lets this auth see.
        array(call("/rest/v1/rd_admins", auth = auth, query = mapOf("select" to "user_id", "limit" to "1"))).size() == 1
    }

    suspend fun publicCatchLocation(auth: String, id: Int): JsonObject? = withContext(Dispatchers.IO) {
        // The RPC may answer with JSON null, which becomes a null result.
        JsonParser.parseString(call("/rest/v1/rpc/rd_public_catch_location", "POST", auth, json(mapOf("catch_id" to id)))).let { if (it.isJsonNull) null else it.asJsonObject }
    }

    suspend fun privatePhotoBytes(auth: String, path: String): ByteArray = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(photoUrl(auth, path)).build()
        client.newCall(request).execute().use {
                // A non-2xx reply fails with IllegalArgumentException, not IOException.
                require(it.isSuccessful)
            // At most 4 MiB per photo.
            it.body?.byteStream()?.use { stream -> (stream.readLimited(4194304)) } ?: error("Fotografija ni dosegljiva.")
            }
        }
}
