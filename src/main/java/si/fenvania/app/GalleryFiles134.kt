package si.fenvania.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID

internal class GalleryFiles134(context: Context, owner: String) {
    /**
     * Each owner gets a separate directory named by the owner's digest.
     */
    private val directory = File(context.filesDir, "gallery134/${DiskCache1224.digest(owner)}").apply { mkdirs() }
    /**
     * UUID.fromString throws on ids that are not UUIDs.
     */
    fun file(id: String): File = File(directory, "${UUID.fromString(id)}.jpg")
    @Throws(IOException::class)
    fun write(id: String, bytes: ByteArray) {
        require(bytes.size <= 4 * 1024 * 1024)
        val target = file(id)
        // An existing file is never rewritten, and different bytes fail the check.
        if (target.exists()) { check(target.readBytes().contentEquals(bytes)); return }
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        // failWrite discards the partial file before rethrowing.
        try { stream.write(bytes); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }
    fun read(id: String): ByteArray = file(id).readBytes()
}
