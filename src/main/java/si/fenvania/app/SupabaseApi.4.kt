package si.fenvania.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SupabaseApi : Api {
    private val gson = Gson()
    private val species1221 = ExpiringCache<String, JsonObject>(12_000)

    suspend fun editCatch1222(auth: String, id: Int, values: Map<String, Any?>): Unit = withContext(Dispatchers.IO) {
        val catch = array(call("/rest/v1/rd_catches", auth = auth, query = mapOf("select" to "lake_id,latitude,longitude", "id" to "eq.$id", "limit" to "1")))
            .firstOrNull()?.asJsonObject ?: error("Ulov ni dosegljiv.")
        // The edited catch is re-attached to the session matching its lake, position and time.
        val session = resolveSession1224(
            auth,
            mapOf(
                "lake_id" to catch["lake_id"].asInt,
                "latitude" to str(catch, "latitude").toDoubleOrNull(),
                "longitude" to str(catch, "longitude").toDoubleOrNull(),
                "caught_at" to values["caught_at"],
                "catch_id" to id,
                "session_id" to values["session_id"],
            ),
        )
        // Map plus lets the right side win, so the resolved session's id replaces any session_id
        // passed in values.
        val payload = values + mapOf("session_id" to str(session, "id"))
        val updated = array(call("/rest/v1/rd_catches", "PATCH", auth, json(payload), mapOf("id" to "eq.$id"), representation = true))
        // The representation returns the changed rows; any count other than one, including zero
        // when no row matched, fails the edit.
        require(updated.size() == 1) { "Ulova ni mogoče urediti." }
    }

    suspend fun reports1222(auth: String): List<JsonObject> =
        withContext(Dispatchers.IO) { array(call("/rest/v1/rd_issue_reports", auth = auth, query = mapOf("order" to "created_at.desc", "limit" to "100"))).map { it.asJsonObject } }

    suspend fun report1222(auth: String, description: String, photo: ByteArray): Unit = withContext(Dispatchers.IO) {
        // The upload token comes first, the photo goes to its signed URL, and the submit then
        // names that path and token.
        val token = gson.fromJson(call("/functions/v1/issue-report-upload", "POST", auth, null), JsonObject::class.java)
        val path = str(token, "path")
        val signed = str(token, "signedUrl")
        call(signed, "PUT", auth, photo.toRequestBody("image/jpeg".toMediaType()))
        call("/functions/v1/issue-report-submit", "POST", auth, json(mapOf("description" to description, "path" to path, "token" to str(token, "token"))))
    }

    suspend fun waterSpecies(auth: String, url: String): JsonObject = withContext(Dispatchers.IO) {
        // Results are cached per catalog URL, so repeat lookups inside the cache lifetime skip the
        // function call.
        species1221.get(url) ?: gson.fromJson(call("/functions/v1/water-species", "POST", auth, json(mapOf("catalog_url" to url))), JsonObject::class.java).also { species1221.put(url, it) }
    }

    suspend fun requestOwnPasswordEmail(auth: String): Unit = withContext(Dispatchers.IO) {
        val email = accountEmail(auth)
        // The recovery request carries no auth; only the looked-up email identifies the account.
        call("/auth/v1/recover", method = "POST", body = json(mapOf("email" to email)), query = mapOf("redirect_to" to "https://app.example/"))
    }

    suspend fun fishingSessions(auth: String): List<JsonObject> = withContext(Dispatchers.IO) {
        val page = 500
        val result = mutableListOf<JsonObject>()
        var offset = 0
        // Pages are fetched until one comes back shorter than the page size.
        do {
            val rows = array(
                call(
                    "/rest/v1/rd_fishing_sessions",
                    auth = auth,
                    query = mapOf("select" to "*", "order" to "session_date.desc,created_at.desc,id", "limit" to "$page", "offset" to "$offset"),
                ),
            ).map { it.asJsonObject }
            result += rows
            offset += page
        } while (rows.size >= page)
        result
    }

    suspend fun saveFishingSession(auth: String, id: String, values: Map<String, Any?>, details: JsonObject? = null): Unit = withContext(Dispatchers.IO) {
        val path = "/rest/v1/rd_fishing_session_upsert"
        // Added last, p_client_id overrides any same key in values.
        val payload = values + mapOf("p_client_id" to id)
        if (details != null) {
            call(path, "POST", auth, json(payload + mapOf("p_details" to details)))
        } else {
            call(path, "POST", auth, json(payload))
        }
    }

    suspend fun latestCatches(auth: String): List<JsonObject> = withContext(Dispatchers.IO) {
        v1221(auth, "latest").asJsonArray.map { it.asJsonObject }
    }

}
