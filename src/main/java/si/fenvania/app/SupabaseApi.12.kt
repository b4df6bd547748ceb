package si.fenvania.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SupabaseApi : Api {

    class ApiFailure(val status: Int, message: String) : IOException(message)

    private var localContext: Context? = null
    val gson = Gson()

    // Vnos se najprej shrani lokalno, da ga težave z omrežjem ne izgubijo; ob začasni napaki ostane v vrsti.
    suspend fun saveGallery134(
        auth: String, entry: JsonObject, progress: (Int?, Int?, Long?, Long?) -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        val context = localContext ?: throw IllegalStateException("Lokalna shramba ni dosegljiva.")
        val outbox = JournalOutbox(context, identity(auth))
        outbox.put(entry)
        try {
            val result = applyGallery134(auth, entry, progress)
            // Removal happens only after the server call succeeds, so a crash mid-call still
            // leaves the entry stored.
            outbox.remove(entry.str("id"))
            outbox.markSynced()
            result
        } catch (failure: Exception) {
            // The error is written back to the outbox before any rethrow, so even a cancelled or
            // rejected (4xx) entry stays stored with its last error message.
            entry.addProperty("error", failure.message.orEmpty())
            outbox.put(entry)
            if (failure is CancellationException) throw failure
            // Odjemalčeve napake (4xx) se ne ponavljajo; ostale ostanejo v vrsti.
            if (failure is ApiFailure && failure.status != 0 && failure.status < 500) throw failure
            JsonObject().apply { addProperty("queued", true) }
        }
    }

    suspend fun discardPending134(auth: String, id: String): Unit = withContext(Dispatchers.IO) {
        // Without a local context this does nothing and reports no error.
        localContext?.let { JournalOutbox(it, identity(auth)).remove(id) }
    }

    suspend fun journalOwner134(auth: String): String = withContext(Dispatchers.IO) { identity(auth) }

    suspend fun media134(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonObject =
        withContext(Dispatchers.IO) {
            JsonParser.parseString(call("/rest/v1/rpc/rd_media134", "POST", auth,
                json(mapOf("action" to action, "payload" to payload)))).asJsonObject
        }

    suspend fun saveWaterNote134(auth: String, payload: Map<String, Any?>): JsonObject = withContext(Dispatchers.IO) {
        val context = localContext ?: throw IllegalStateException("Lokalna shramba ni dosegljiva.")
        val outbox = JournalOutbox(context, identity(auth))
        // getValue throws if request_id is missing, before anything is stored; the same value
        // becomes the outbox id.
        val localId = payload.getValue("request_id").toString()
        val entry = JsonObject().apply {
            addProperty("id", localId); addProperty("kind", "water_note")
            addProperty("created_at", Instant.now().toString())
            add("payload", gson.toJsonTree(payload))
        }
        outbox.put(entry)
        try {
            val result = media134(auth, "save_note", payload)
            outbox.remove(localId)
            outbox.markSynced()
            result
        } catch (failure: Exception) {
            entry.addProperty("error", failure.message.orEmpty())
            outbox.put(entry)
            if (failure is CancellationException) throw failure
            // Same rule as saveGallery134: status 0 and 5xx return queued, other statuses are
            // rethrown.
            if (failure is ApiFailure && failure.status != 0 && failure.status < 500) throw failure
            JsonObject().apply { addProperty("queued", true) }
        }
    }

    suspend fun journalUpdates(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) {
            JsonParser.parseString(call("/rest/v1/rpc/rd_journal_updates", "POST", auth,
                json(mapOf("action" to action, "payload" to payload))))
        }

    suspend fun featureRows(auth: String, table: String, query: Map<String, String> = emptyMap()): List<JsonObject> =
        withContext(Dispatchers.IO) {
            val params = query.toMutableMap()
            // putIfAbsent keeps caller-supplied select/order; the default lists the newest rows
            // first.
            params.putIfAbsent("select", "*")
            params.putIfAbsent("order", "created_at.desc")
            JsonParser.parseString(call("/rest/v1/$table", "GET", auth, query = params)).asJsonArray
                .map { it.asJsonObject }
        }

    suspend fun featureWrite(auth: String, table: String, values: Map<String, Any?>, id: String? = null): Unit =
        withContext(Dispatchers.IO) { if (id == null) call("/rest/v1/$table", "POST", auth, json(values), mapOf("return" to "minimal"))
            else call("/rest/v1/$table", "PATCH", auth, json(values), mapOf("id" to "eq.$id")); Unit }

}
