package si.fenvania.app

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class SupabaseApi(
    private val base: String,
    private val publishableKey: String,
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient(),
) : Api {
    class ApiFailure(val status: Int, message: String) : IOException(message)

    // Sends a request to the Supabase REST endpoint and turns failed responses into user-facing messages.
    private fun networkCall1224(
        path: String,
        method: String,
        auth: String?,
        body: RequestBody?,
        query: Map<String, String>,
        representation: Boolean,
    ): String = try {
        val url = (base.trimEnd('/') + path).toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val request = Request.Builder().url(url).header("apikey", publishableKey).method(method, body).apply {
            if (auth != null) header("Authorization", auth)
            // Asks PostgREST to return the written rows instead of an empty body.
            if (representation) header("Prefer", "return=representation")
        }.build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) return@use text
            val generic = when (response.code) {
                400, 422 -> "Podatki niso veljavni. Preveri vnos."
                401 -> "Prijava je potekla. Ponovno se prijavi."
                403 -> "Dostop ni dovoljen. Preveri potrditev e-pošte."
                409 -> "Tak zapis že obstaja. Osveži seznam."
                413 -> "Fotografija je prevelika."
                429 -> "Preveč zahtev. Poskusi pozneje."
                else -> "Zahteva ni uspela. Poskusi znova."
            }
            // If the error body is not JSON or has no code, this stays empty and only the
            // status-based message applies.
            val code = runCatching { gson.fromJson(text, JsonObject::class.java).str("code") }.getOrDefault("")
            if (path == "/rest/v1/rpc/rd_backup134" && code == "40001") {
                throw ApiFailure(409, "Obnove ni mogoče varno povezati z obstoječimi podatki. Zapisi so ohranjeni; preveri vodo in ribji primerek.")
            }
            if (path == "/rest/v1/rpc/rd_media134" && code == "40001") {
                throw ApiFailure(409, "Podatki so se spremenili na drugi napravi. Vnos je ohranjen; osveži in primerjaj.")
            }
            val message = when {
                path == "/rest/v1/rpc/rd_catch134" && code == "40001" ->
                    "Ulov se je spremenil na drugi napravi. Vnos je ohranjen; osveži ulov in primerjaj spremembe."
                path == "/rest/v1/rpc/rd_trip_edit134" && code == "40001" ->
                    "Obisk se je vmes spremenil. Vnos je ohranjen; osveži obisk in primerjaj spremembe."
                path == "/rest/v1/rpc/rd_trip_edit134" && code == "23505" ->
                    "Tak obisk ali primerek na izbrani vodi že obstaja. Zapisi niso združeni."
                path == "/rest/v1/rpc/rd_trip_edit134" && code == "22023" ->
                    runCatching { gson.fromJson(text, JsonObject::class.java).str("message").take(300) }.getOrDefault(generic)
                else -> generic
            }
            throw ApiFailure(response.code, message)
        }
    } catch (e: ApiFailure) {
        throw e
    } catch (e: IOException) {
        // Status 0 marks a failure with no HTTP response, such as no network or a timeout.
        throw ApiFailure(0, "Povezava ni uspela. Preveri internet in poskusi znova.")
    }

    suspend fun v1221(
        auth: String?,
        action: String,
        payload: Map<String, Any?> = emptyMap(),
    ): JsonElement = withContext(Dispatchers.IO) {
        gson.fromJson(call("/rest/v1/rpc/rd_v1221", "POST", auth, json(mapOf("action" to action, "payload" to payload))), JsonElement::class.java)
    }

    suspend fun v1222(
        auth: String?,
        action: String,
        payload: Map<String, Any?> = emptyMap(),
    ): JsonElement = withContext(Dispatchers.IO) {
        gson.fromJson(call("/rest/v1/rpc/rd_v1222", "POST", auth, json(mapOf("action" to action, "payload" to payload))), JsonElement::class.java)
    }

    suspend fun accountId1222(auth: String): String = withContext(Dispatchers.IO) { identity(auth) }

    // Reads favorite lakes in pages of 500.
    suspend fun favorites1222(auth: String?): List<Int> = withContext(Dispatchers.IO) {
        buildList {
            var offset = 0
            while (true) {
                val page = array(call("/rest/v1/rd_favorites", auth = auth, query = mapOf("select" to "lake_id", "order" to "lake_id", "limit" to "500", "offset" to "$offset")))
                val ids = page.map { it.asJsonObject["lake_id"].asInt }
                addAll(ids)
                // A short page ends the loop. An exact multiple of 500 costs one extra, empty
                // request.
                if (ids.size < 500) break
                offset += 500
                // This caps paging at 100 full pages: offset 50,000 throws
                // IllegalArgumentException.
                require(offset < 50_000)
            }
        }.distinct()
    }

    suspend fun favorite1222(auth: String?, id: Int, on: Boolean): Unit = withContext(Dispatchers.IO) {
        call(
            "/rest/v1/rd_favorites",
            if (on) "POST" else "DELETE",
            auth,
            if (on) json(mapOf("lake_id" to id)) else null,
            if (on) emptyMap() else mapOf("lake_id" to "eq.$id"),
        )
    }
}
