/*
 * Reads a picked photo through its Uri, compresses it, makes a thumbnail, and writes both under a
 * fresh random id in the owner's gallery store. It returns a JsonObject with owner-prefixed paths,
 * the SHA-256 of the compressed bytes, and both ids.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.security.MessageDigest
import java.util.UUID

suspend fun catchGalleryPhoto(
    context: Context,
    uri: Uri,
    owner: MutableState<String>
): JsonObject {
    // A null stream ends in error; the read is limited to 25 * 1024 * 1024 = 26,214,400 bytes.
    val original = context.contentResolver
        .openInputStream(uri)
        ?.use { it.readLimited(25 * 1024 * 1024) }
        ?: error("Fotografija ni dosegljiva.")
    val compressed = PhotoCodec.compress(original)
    val localId = UUID.randomUUID().toString()
    val small = thumbnail1222(compressed)
    val store = GalleryFiles134(
        context,
        owner.value
    )
    store.write(localId, compressed)
    store.write(thumbnailId134(localId), small)
    return JsonObject().apply {
        addProperty(
            "photo_path",
            "${owner.value}/$localId.jpg"
        )
        addProperty(
            "thumbnail_path",
            "${owner.value}/${thumbnailId134(localId)}.jpg"
        )
        // Hashes the stored compressed bytes, each byte as two lowercase hex digits, so 0x0A
        // becomes 0a.
        addProperty(
            "photo_sha256",
            MessageDigest.getInstance("SHA-256")
                .digest(compressed)
                .joinToString("") { "%02x".format(it) }
        )
        addProperty("local_id", localId)
        addProperty("small_id", thumbnailId134(localId))
    }
}
