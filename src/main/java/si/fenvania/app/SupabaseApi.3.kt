package si.fenvania.app

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SupabaseApi : Api {
    private val gson = GsonBuilder().serializeNulls().create()
    private val jsonType = "application/json".toMediaType()

    private companion object {
        const val stable = "Podatki so ohranjeni. Za shranjevanje vabe in načina ribolova je potrebna posodobitev storitve."
    }

    class ApiFailure(val status: Int, message: String) : IOException(message)

    suspend fun resolveSession1224(
        auth: String,
        data: Map<String, Any?>,
    ): com.google.gson.JsonObject = withContext(Dispatchers.IO) {
        /**
         * The cache key joins the six fields with a unit separator. A change to any token, the
         * timestamp, the name or the email forces a fresh call.
         */
        val key = listOf(
            data["access_token"],
            data["provider_token"],
            data["refresh_token"],
            data["access_token_created_at_epoch_seconds"],
            data["name"],
            data["email"],
        ).joinToString("\u001f")
        val created = data["access_token_created_at_epoch_seconds"] as? Number
        /**
         * With no numeric creation time, any cached session is returned. Otherwise the cache is
         * used only while now is at or before that time in milliseconds and the key matches the
         * last stored one.
         */
        val fresh = created == null || System.currentTimeMillis() <= created.toLong() * 1000L && key == session
        /**
         * A deep copy is returned, so callers cannot alter the cached object.
         */
        if (fresh) cachedSession?.let { return@withContext it.deepCopy() }
        var result: com.google.gson.JsonObject? = null
            if (data["provider_token"] != null) {
                try {
                    result = gson.fromJson(
                        call(
                            "/rest/v1/rpc/rd_session1224",
                            "POST",
                            auth,
                            json(data),
                        ),
                        com.google.gson.JsonObject::class.java,
                    )
                    if (result == null) {
                        throw ApiFailure(
                            0,
                            "Evidence ribolovcev ni bila pripravljena. Poskusi znova.",
                        )
                    }
                    result.addProperty("fallback1224", false)
                    session = key
                    cachedSession = result.deepCopy()
                    return@withContext result
                } catch (exc: ApiFailure) {
                    // A 401, 403 or 404 keeps its status but gets the stable message. Other
                    // failures pass through unchanged.
                    if (exc.status !in setOf(401, 403, 404)) {
                        throw exc
                    }
                    throw ApiFailure(exc.status, stable)
                }
            }
            /**
             * Without a provider token the call is never made, and this always fails.
             */
            throw ApiFailure(
                0,
                "Evidence ribolovcev ni bila pripravljena. Poskusi znova.",
            )
    }

    private val catchCapabilities134 = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    // Asks the backend once per auth token whether catch fields and revisions are supported.
    suspend fun catchFields134(auth: String): Boolean = withContext(Dispatchers.IO) {
        // The result is cached per auth token. A 404, a non-object reply or a missing flag all
        // mean unsupported. Other errors are not cached, so a later call retries.
        catchCapabilities134[auth] ?: run {
            val result = try {
                (gson.fromJson(
                    call(
                        "/rest/v1/rpc/rd_catch134",
                        "POST",
                        auth,
                        json(
                            mapOf(
                                "action" to "config",
                                "payload" to emptyMap<String, Any?>(),
                            ),
                        ),
                    ),
                    JsonElement::class.java,
                )?.let { it.isJsonObject && it.asJsonObject.flag("catch_fields") && it.asJsonObject.flag("catch_revision") } == true)
                    .also { catchCapabilities134[auth] = it }
            } catch (error: ApiFailure) {
                if (error.status != 404) throw error
                false.also { catchCapabilities134[auth] = it }
            }
            result
        }
    }

    suspend fun editCatch134(
        auth: String,
        c: CatchItem,
        values: Map<String, Any?>,
        requestId: String,
    ): Unit = withContext(Dispatchers.IO) {
        if (catchFields134(auth)) {
            // A null revision counts as -1, so editing requires a revision of zero or more.
            if ((c.revision134 ?: -1L) < 0L) throw IllegalArgumentException("Osveži evidenco pred urejanjem ulova.")
            call(
                "/rest/v1/rpc/rd_catch134",
                "POST",
                auth,
                GsonBuilder().serializeNulls().create()
                    .toJson(mapOf("action" to "edit", "payload" to values + mapOf("id" to c.id, "expected_revision" to c.revision134, "request_id" to requestId)))
                    .toRequestBody(jsonType),
            )
            return@withContext
        }
        // A null value prints as "null", so null and blank both count as unset. A real bait or
        // method cannot be stored without the capability.
        if (values["bait"].toString().let { it != "null" && it.isNotBlank() } || values["fishing_method"].toString().let { it != "null" && it.isNotBlank() }) {
            throw IllegalArgumentException(stable)
        }
        val core = values.filterKeys { it !in setOf("bait", "fishing_method", "visibility", "share_exact_location") }
        if (core.isNotEmpty()) editCatch1222(auth, c.id, core)
        // The privacy update runs only when visibility is given. If share_exact_location is
        // absent, it is sent as null.
        if ("visibility" in values) journalUpdates(auth, "catch_privacy", mapOf("id" to c.id, "visibility" to values["visibility"], "share_exact_location" to values["share_exact_location"]))
    }

    private val tripEditCapabilities134 = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    suspend fun tripEditSnapshot134(auth: String, id: String): JsonObject? = withContext(Dispatchers.IO) {
        val enabled = tripEditCapabilities134[auth] ?: try {
            JsonParser.parseString(call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, json(mapOf("action" to "config", "payload" to emptyMap<String, Any?>())))).let {
                (it.isJsonObject && it.asJsonObject.flag("trip_edit")).also { value -> tripEditCapabilities134[auth] = value }
            }
        } catch (error: ApiFailure) {
            if (error.status != 404) throw error
            false.also { tripEditCapabilities134[auth] = false }
        }
        if (!enabled) return@withContext null
        val raw = JsonParser.parseString(call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, json(mapOf("action" to "read", "payload" to mapOf("id" to id))))).asJsonObject
        val session = raw.getAsJsonObject("session")
        // The etag must be exactly 64 lowercase hex characters.
        if (session.str("id") != id || !Regex("[a-f0-9]{64}").matches(raw.str("etag"))) {
            throw IllegalArgumentException("Obiska ni mogoče pripraviti za urejanje. Poskusi znova.")
        }
        raw
    }

    suspend fun saveTripEdit134(auth: String, snapshot: JsonObject, values: Map<String, Any?>, requestId: String): Unit = withContext(Dispatchers.IO) {
        // This read only confirms that trip editing is still enabled. The save still uses the etag
        // from the given snapshot.
        tripEditSnapshot134(auth, snapshot.asJsonObject["session"].asJsonObject.str("id").orEmpty())
            ?: throw IllegalArgumentException(stable)
        val response = call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, json(mapOf("action" to "edit", "payload" to values + mapOf("id" to snapshot["session"].asJsonObject["id"], "expected_etag" to snapshot.str("etag"), "request_id" to requestId))))
        val data = gson.fromJson(response, JsonObject::class.java)
        // The reply may be wrapped in "result". If it is absent or null, the top level is used.
        val result = data["result"]?.takeIf { !it.isJsonNull }?.asJsonObject ?: data
        // A repeat is accepted only if requestId appears as a 24-character lowercase hex token in
        // applied_folder_ids. Otherwise it is treated as a concurrent change.
        if (result.flag("already_applied") && requestId !in Regex("[a-f0-9]{24}").findAll(result.str("applied_folder_ids").orEmpty()).map { it.value }.toSet()) throw IllegalArgumentException("Obisk je bil medtem spremenjen. Osveži podatke in poskusi znova.")
    }
}
