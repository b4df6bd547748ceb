package si.fenvania.app

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class SupabaseApi : Api {
    class ApiFailure(val status: Int, message: String) : IOException(message)

    var localContext: Context? = null

    // Pošlji eno sliko kot surove bajte v vedro fish-photos na Storage REST API;
    // napredek pošiljanja se sporoča prek progress(poslano, skupaj).
    fun uploadMediaPhoto134(auth: String, path: String, bytes: ByteArray, progress: (Long, Long) -> Unit) {
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()

            override fun contentLength() = bytes.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(bytes)
                // Progress is reported once, after the whole array is written, so it jumps
                // straight to complete.
                progress(bytes.size.toLong(), bytes.size.toLong())
            }
        }
        call("/storage/v1/object/fish-photos/$path", "POST", auth, body)
    }

    suspend fun applyGallery134(auth: String, entry: JsonObject, progress: (Int, Int, Long, Long) -> Unit = { _, _, _, _ -> }): JsonObject = withContext(Dispatchers.IO) {
        val files = localContext?.let { GalleryFiles134(it, identity(auth)) } ?: error("Lokalna shramba ni dosegljiva.")
        // Prefers the local file. If it is gone, the stored remote object is downloaded, so a
        // retry can still resolve a 409.
        suspend fun readable(local: String, remote: String): ByteArray =
            if (files.file(local).exists()) files.read(local) else privatePhotoBytes(auth, remote)
        suspend fun uploadResumable(local: String, remote: String, index: Int, count: Int): Unit? {
            // Rejects any remote path outside the caller's own folder with an
            // IllegalArgumentException, before any bytes are read or sent.
            require(remote.startsWith("${identity(auth)}/"))
            val bytes = readable(local, remote)
            return try {
                uploadMediaPhoto134(auth, remote, bytes) { sent, total ->
                    progress(index, count, sent, total)
                }
            } catch (e: ApiFailure) {
                // 409 pomeni, da objekt s to potjo že obstaja. Ob istih bajtih
                // je slika že naložena; ob različnih bajtih je konflikt
                // resničen in se napaka posreduje naprej.
                if (e.status == 409 && privatePhotoBytes(auth, remote).contentEquals(bytes)) null else throw e
            }
        }
        val rows = rows(entry, "photos").map { it.asJsonObject }
        val pairs = galleryRows134(rows)
        // Uploads run one at a time. The first failure aborts the loop, and save_photos is never
        // sent.
        pairs.forEachIndexed { idx, row ->
            if (row.str("local_id").isNotBlank()) {
                listOf(row.str("local_id") to row.str("photo_path"), row.str("small_id") to row.str("thumbnail_path")).forEach { (local, remote) ->
                    if (local.isNotBlank()) uploadResumable(local, remote, idx, pairs.size)
                }
            }
        }
        // Runs only after every upload succeeded or matched. Blank thumbnail and hash values are
        // sent as null.
        media134(auth, "save_photos", mapOf("id" to entry["catch_id"].asInt, "expected_revision" to entry["revision"].asLong,
            "request_id" to entry.str("id"), "photos" to pairs.map { mapOf("photo_path" to it.str("photo_path"), "thumbnail_path" to it.str("thumbnail_path").takeIf { v -> v.isNotBlank() }, "photo_sha256" to it.str("photo_sha256").takeIf { v -> v.isNotBlank() }) }))
    }

    suspend fun galleryDraft134(auth: String, catchId: Int, revision: Long?, photos: List<JsonObject>): Unit = withContext(Dispatchers.IO) {
        val context = localContext ?: error("Lokalna shramba ni dosegljiva.")
        val owner = identity(auth)
        JournalOutbox(context, owner).put(JsonObject().apply {
            addProperty("id", galleryDraftId134(context, owner, catchId))
            addProperty("kind", "photo_draft")
            addProperty("catch_id", catchId)
            addProperty("revision", revision)
            addProperty("created_at", Instant.now().toString())
            add("photos", JsonArray().apply { photos.forEach { add(it) } })
        })
    }

    suspend fun removeGalleryDraft134(auth: String, catchId: Int): Unit = withContext(Dispatchers.IO) {
        // Without a context the removal does nothing, whereas creating a draft throws.
        localContext?.let { context ->
            val owner = identity(auth)
            JournalOutbox(context, owner).remove(galleryDraftId134(context, owner, catchId))
        }
    }
}
