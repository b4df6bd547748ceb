package si.fenvania.app

import android.content.Context
import android.util.Base64
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SupabaseApi : Api {
    class ApiFailure(val status: Int, message: String) : IOException(message)

    suspend fun backup134(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonObject = withContext(Dispatchers.IO) {
        JsonParser.parseString(call("/rest/v1/rpc/rd_backup134", "POST", auth, json(mapOf("action" to action, "payload" to payload)))).asJsonObject
    }

    suspend fun backupRows134(auth: String, table: String, query: Map<String, String>): List<JsonObject> = withContext(Dispatchers.IO) {
        // Only values are URL-encoded, not keys. For example, "eq.a b" becomes "eq.a+b".
        val filters = query.entries.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        JsonParser.parseString(call("/rest/v1/$table?$filters", "GET", auth, null)).asJsonArray.map { it.asJsonObject }
    }

    suspend fun restoreBackupPhoto134(auth: String, path: String, source: String): Unit = withContext(Dispatchers.IO) {
        // Only JPEG data URLs are accepted. Everything after the first comma is decoded as base64.
        require(source.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(source.substringAfter(','), Base64.DEFAULT)
        uploadMediaPhoto134(auth, path, bytes) { _, _ -> Unit }
    }

    private suspend fun restoreCatchMedia134(auth: String, backup: JsonObject, c: JsonObject, id: Int) {
        // With no photos, neither the identity lookup nor the save call is made.
        if (rows(c, "photos134").isEmpty()) return
        val owner = identity(auth)
        val items = rows(c, "photos134").map { item ->
            val photo = item.asJsonObject
            val photos = backup.getAsJsonObject("photos")
            val photoId = backupPhotoId134(owner, str(photo, "photo_path"))
            val path = "$owner/$photoId.jpg"
            val bytes = restoreCatchMedia134Upload(this, auth, path, str(photos, str(photo, "photo_path")))
            // The thumbnail is uploaded only when its path is non-blank and present in the backup.
            // Otherwise it is saved as null.
            val thumbnail = str(photo, "thumbnail_path").takeIf(String::isNotBlank)?.takeIf(photos::has)?.let {
                "$owner/${thumbnailId134(photoId)}.jpg".also { thumbPath -> restoreCatchMedia134Upload(this, auth, thumbPath, str(photos, it)) }
            }
            // The hash is lowercase hex, two characters per byte, so 64 characters for SHA-256.
            mapOf("photo_path" to path, "thumbnail_path" to thumbnail, "photo_sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { value -> "%02x".format(value) })
        }
        media134(auth, "save_photos", mapOf("id" to id, "expected_revision" to 0, "request_id" to backupPhotoId134(owner, "gallery:${str(c, "id")}:${str(c, "caught_at")}"), "photos" to items))
    }

    private suspend fun restoreCatchMedia134Upload(api: SupabaseApi, auth: String, path: String, source: String): ByteArray {
        require(source.startsWith("data:image/jpeg;base64,")) { "V kopiji manjka veljavna fotografija." }
        // The cap applies to the decoded bytes: 4 * 1024 * 1024 = 4194304 bytes.
        val bs = Base64.decode(source.substringAfter(','), Base64.DEFAULT).also { require(it.size <= 4 * 1024 * 1024) }
        try {
            api.uploadMediaPhoto134(auth, path, bs) { _, _ -> Unit }
        } catch (failure: ApiFailure) {
            // 409: the photo is already stored; accept it only if it holds the same bytes
            if (failure.status != 409 || !api.privatePhotoBytes(auth, path).contentEquals(bs)) throw failure
        }
        return bs
    }

    suspend fun journal134(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonElement = withContext(Dispatchers.IO) {
        JsonParser.parseString(call("/rest/v1/rpc/rd_journal134", "POST", auth, json(mapOf("action" to action, "payload" to payload))))
    }

    /**
     * Returns one id per owner and catch: the first call stores a random UUID and later calls
     * reuse it. The key is a digest of "owner:catchId".
     */
    private fun galleryDraftId134(context: Context, owner: String, catchId: Int): String {
        val preferences = context.getSharedPreferences("gallery-drafts134", Context.MODE_PRIVATE)
        val key = DiskCache1224.digest("$owner:$catchId")
        val existing = preferences.getString(key, null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        // commit() writes synchronously, and check() throws if the write fails, so an id is never
        // returned without being stored.
        check(preferences.edit().putString(key, fresh).commit())
        return fresh
    }

}
