/*
 * Keeps a per-owner queue of pending journal changes as JSON files and replays them against
 * SupabaseApi in sync. Rows come in through enqueueCatch or put and are listed by rows. sync
 * removes each row that sends and rewrites a failed row with its error message. Separate files
 * hold the last successful sync time and a map of diary-record notices. All instances share one
 * lock, so the reads and writes in these files never overlap within the process.
 */
package si.fenvania.app

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * On-device store-and-forward queue for journal rows, one owner per
 * directory (named by the SHA-256 of the owner).
 *
 * Every mutation goes through AtomicFile, so a row is either fully written or
 * not written at all.
 *
 * Catch photos are stored base64 inside the JSON object.
 */
class JournalOutbox(context: Context, owner: String) {
    /**
     * The folder name is the 64-character lowercase hex of the owner's SHA-256 digest, and the
     * folder is created on first use.
     */
    private val directory = File(
        context.filesDir,
        "journal-outbox/" + MessageDigest
            .getInstance("SHA-256")
            .digest(owner.toByteArray())
            .joinToString("") { "%02x".format(it) },
    ).apply { mkdirs() }

    /**
     * UUID.fromString rejects any id that is not a UUID with IllegalArgumentException and turns an
     * uppercase id into the same lowercase file name.
     */
    private fun file(id: String) = AtomicFile(File(directory, "${UUID.fromString(id)}.json"))

    /**
     * A row with an id that is already queued replaces the earlier file.
     */
    fun put(value: JsonObject) = synchronized(lock) {
        val file = file(value.str("id"))
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray())
            file.finishWrite(stream)
        } catch (exception: Exception) {
            // failWrite drops the partial write, so the previous content of the row stays
            // readable.
            file.failWrite(stream)
            throw exception
        }
    }

    fun remove(id: String) = synchronized(lock) { file(id).delete() }

    fun rows() = synchronized(lock) {
        // A missing or unreadable folder gives an empty list.
        directory.listFiles()
            ?.map { it.name }
            ?.filter { it.endsWith(".json") || it.endsWith(".json.bak") }
            ?.map { it.removeSuffix(".bak") }
            ?.distinct()
            ?.mapNotNull { runCatching { AtomicFile(File(directory, it)).openRead().bufferedReader().use { reader -> JsonParser.parseString(reader.readText()).asJsonObject } }.getOrNull() }
            ?.sortedBy { it.str("created_at") }
            ?: emptyList()
    }

    fun markSynced() = synchronized(lock) {
        val file = AtomicFile(File(directory, "last-sync.txt"))
        val stream = file.startWrite()
        try {
            stream.write(Instant.now().toString().toByteArray())
            file.finishWrite(stream)
        } catch (exception: Exception) {
            file.failWrite(stream)
            throw exception
        }
    }

    /**
     * Returns null when the file is missing, cannot be parsed, or holds a time at or before the
     * epoch.
     */
    fun lastSynced(): String? = synchronized(lock) {
        runCatching {
            AtomicFile(File(directory, "last-sync.txt")).openRead().bufferedReader()
                .use { it.readText() }
                .takeIf { Instant.parse(it).toEpochMilli() > 0 }
        }.getOrNull()
    }

    /** Queue a diary-record notice under an atomic per-owner map. */
    @Throws(IOException::class)
    fun recordNotice(id: String) = synchronized(lock) {
        val file = AtomicFile(File(directory, "record-notices.txt"))
        val values = runCatching {
            // A missing or corrupt file counts as an empty map.
            JsonParser.parseString(file.openRead().bufferedReader().use { it.readText() }).asJsonObject
        }.getOrElse { JsonObject() }
        // An id that is already present, pending or shown, is never reset, so each notice counts
        // once.
        if (!values.has(id)) {
            values.addProperty(id, "pending")
            val stream = file.startWrite()
            try {
                stream.write(values.toString().toByteArray())
                file.finishWrite(stream)
            } catch (exception: Exception) {
                file.failWrite(stream)
                throw exception
            }
        }
    }

    /** Mark pending notices as shown and return how many there were. */
    fun takeRecordNotices(): Int = synchronized(lock) {
        val file = AtomicFile(File(directory, "record-notices.txt"))
        val values = runCatching {
            JsonParser.parseString(file.openRead().bufferedReader().use { it.readText() }).asJsonObject
        }.getOrElse { JsonObject() }
        val pending = values.entrySet().filter { it.value.asString == "pending" }.map { it.key }
        if (pending.isNotEmpty()) {
            pending.forEach { values.addProperty(it, "shown") }
            val stream = file.startWrite()
            try {
                stream.write(values.toString().toByteArray())
                file.finishWrite(stream)
            } catch (exception: Exception) {
                file.failWrite(stream)
                throw exception
            }
        }
        // For example, two pending ids give 2 and become "shown", so the next call returns 0.
        pending.size
    }

    fun enqueueCatch(id: String, fields: Map<String, String>, bytes: ByteArray) = put(
        JsonObject().apply {
            addProperty("id", id)
            addProperty("kind", "catch")
            addProperty("created_at", Instant.now().toString())
            add("fields", Gson().toJsonTree(fields))
            // NO_WRAP keeps the photo on one line, and Base64.DEFAULT in sync decodes it.
            addProperty("photo", Base64.encodeToString(bytes, Base64.NO_WRAP))
        },
    )

    /**
     * Sends the queued rows, oldest first. A sent row is removed; a row that fails stays queued
     * with its error. Photo drafts are local edits, not sends, and stay.
     */
    suspend fun sync(api: SupabaseApi, auth: String?) {
        // Without a token the queue is left untouched.
        val token = auth ?: return
        rows().forEach { entry ->
            try {
                when (entry.str("kind")) {
                    "catch" -> {
                        val fields = entry.getAsJsonObject("fields").entrySet().associate { it.key to it.value.asString.toRequestBody() }
                        val image = MultipartBody.Part.createFormData("image", "fish.jpg",
                            Base64.decode(entry.str("photo"), Base64.DEFAULT).toRequestBody("image/jpeg".toMediaType()))
                        // The catch is saved first and the returned id is then linked; if the link
                        // fails, the row stays queued and the whole catch is sent again next time.
                        api.finishCatchLink(token, fields, api.saveCatchOnce1224(token, fields, image).getValue("id"))
                    }
                    "session" -> {
                        val id = entry.str("session_id")
                        val new = entry.flag("new")
                        // A new session is POSTed with no filter, while an existing one is PATCHed
                        // through the filter id=eq.<session_id>.
                        api.call("/rest/v1/rd_fishing_sessions", if (new) "POST" else "PATCH", token, api.json(entry.get("values")),
                            if (new) emptyMap() else mapOf("id" to "eq.$id"))
                        entry.getAsJsonObject("after")?.let { trip ->
                            api.journalUpdates(token, "trip_details", mapOf("session_id" to id, "bait" to trip.str("bait"), "gear" to trip.str("gear")))
                        }
                    }
                    "photos" -> api.applyGallery134(token, entry)
                    "water_note" -> api.media134(token, "save_note", entry.getAsJsonObject("payload").entrySet().associate { it.key to it.value })
                    else -> return@forEach
                }
                // The sync time is recorded after each row that went through, not once per run.
                remove(entry.str("id"))
                markSynced()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the row is neither marked with an error nor
                // rewritten.
                throw e
            } catch (e: Exception) {
                // A null message is stored as an empty string; each failure overwrites the
                // previous error.
                entry.addProperty("error", e.message.orEmpty())
                put(entry)
            }
        }
    }

    companion object {
        // Shared by all instances so different owners never write concurrently.
        private val lock = Any()
    }
}
