/*
 * Keeps byte blobs in a private cache folder under SHA-256 file names and treats modification time
 * as last use. Reads and writes are synchronized on the object. Reads refresh the timestamp, and
 * writes go through AtomicFile and then prune the oldest files until the folder fits a limit.
 * Failures in read or write are swallowed, so callers see null or nothing.
 */
package si.fenvania.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest

object DiskCache1224 {
    private const val RESERVE = 159_383_552L    // 152 MiB
    const val TOTAL_LIMIT = 500_000_000L

    fun account(context: Context): String {
        // `address|account`, account lower-cased.
        val cfg = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
        // Missing preferences become empty strings, so an unset connection still hashes to a fixed
        // key.
        return digest((cfg.getString("address", "") ?: "") + "|" + (cfg.getString("account", "") ?: "").lowercase())
    }

    /** Hex SHA-256 of [key], used as the cache file name. */
    fun digest(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun directory(context: Context) = File(context.cacheDir, "rd1224").also(File::mkdirs)

    @Synchronized
    fun read(context: Context, key: String): ByteArray? {
        return runCatching {
            val file = File(directory(context), digest(key))
            // Files over 16,777,216 bytes are not loaded, matching the write cap.
            if (!file.isFile || file.length() > 16_777_216L) return@runCatching null
            file.readBytes().also { file.setLastModified(System.currentTimeMillis()) }
        }.getOrNull()
    }

    @Synchronized
    fun write(context: Context, key: String, bytes: ByteArray) {
        runCatching {
            if (bytes.size > 16_777_216) return
            val dir = directory(context)
            // With under 67,108,864 bytes free, prunes to a quarter of free space before writing.
            if (dir.usableSpace < 67_108_864L) prune(dir, dir.usableSpace / 4)
            val file = AtomicFile(File(dir, digest(key)))
            val out = file.startWrite()
            try {
                out.write(bytes)
                file.finishWrite(out)
            } catch (e: Exception) {
                file.failWrite(out)
                throw e
            }
            // Re-prune after the write: keep the cache within 25 % of currently usable space,
            // capped at TOTAL_LIMIT - RESERVE.
            prune(dir, minOf(TOTAL_LIMIT - RESERVE, dir.usableSpace / 4))
        }
    }

    @Synchronized fun clear(context: Context) {
        directory(context).listFiles()?.filter(File::isFile)?.forEach { it.delete() }
        // Also drop files staged for sharing.
        File(context.cacheDir, "rd-share1224").listFiles()?.filter(File::isFile)?.forEach { it.delete() }
    }

    internal fun prune(dir: File, limit: Long) {
        // Skips AtomicFile's .new and .bak staging files and deletes oldest first until the total
        // is at or under limit; a file that fails to delete does not lower the total.
        val entries = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".new") && !it.name.endsWith(".bak") }
            ?.sortedBy(File::lastModified) ?: return
        var total = entries.sumOf(File::length)
        for (entry in entries) {
            if (total <= limit) break
            val size = entry.length()
            if (entry.delete()) total -= size
        }
    }

}
