/*
 * Stores gallery images as per-owner JPEG files, writing each id once. Thumbnail ids are derived
 * by flipping one bit, and gallery selections are validated.
 */
package si.fenvania.app

import android.content.Context
import android.util.AtomicFile
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.util.UUID

internal class GalleryFiles134(context: Context, owner: String) {
    /**
     * Per-owner subdirectory, created eagerly on construction.
     */
    private val directory = File(context.filesDir, "gallery134/${DiskCache1224.digest(owner)}").apply { mkdirs() }
    /**
     * Parsing throws on a malformed id, so only UUID-shaped names reach the filesystem.
     */
    fun file(id: String): File = File(directory, "${UUID.fromString(id)}.jpg")
    @Throws(IOException::class)
    fun write(id: String, bytes: ByteArray) {
        // Rejects payloads larger than 4 MiB.
        require(bytes.size <= 4 * 1024 * 1024)
        val target = file(id)
        // An existing file is never rewritten; a differing payload for the same id fails the
        // check.
        if (target.exists()) { check(target.readBytes().contentEquals(bytes)); return }
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        // On any failure the partial write is discarded and the error rethrown.
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }
    fun read(id: String): ByteArray = file(id).readBytes()
}

/**
 * Id miniature je isti UUID z obrnjenim najvišjim bitom prve šestnajstiške števke.
 */
fun thumbnailId134(id: String): String {
    // Validates the id format; the result is unused.
    UUID.fromString(id)
    // XOR with 8 flips the digit's top bit, e.g. "1…" becomes "9…", and applying it twice restores
    // the id.
    val variant = (id[0].digitToInt(16) xor 0b1000).toString(16)
    return variant + id.drop(1)
}

fun galleryRows134(rows: List<JsonObject>): List<JsonObject> {
    // Requires one to five rows, each with a non-blank, unique photo_path.
    require(rows.size in 1..5) { "Izberi od 1 do 5 fotografij." }
    require(
        rows.none { p -> str(p, "photo_path").isBlank() } &&
            rows.map { p -> str(p, "photo_path") }.toSet().size == rows.size
    ) { "Neveljavna ali podvojena fotografija." }
    return rows
}
