/*
 * Keeps one draft per owner as a JSON file plus an optional photo, in a directory under the app's
 * files named by the SHA-256 hex of the owner. Every read, save and clear holds the shared
 * draftIoLock1224, so all instances take turns on the files. A save writes only when its version
 * is newer than the last one written and complete has not run. After each save, photos the new
 * JSON does not reference are deleted.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

class CatchDraft1222(context: Context, private val owner: String) {
    /**
     * Hashing the owner gives a fixed-length hex folder name for any owner string. The folder is
     * created when the object is built.
     */
    private val directory = File(context.filesDir, "catch-drafts/${digest(owner)}").apply { mkdirs() }
    /**
     * Starts at 0, so the first reserved version is 1, which is already greater than
     * writtenVersion.
     */
    private val versions = AtomicLong(0)

    fun reserveVersion(): Long = versions.incrementAndGet()
    private val meta = AtomicFile(File(directory, "draft.json"))
    private val ownedPhoto = Regex("photo-[a-f0-9]{64}\\.jpg")
    private var writtenVersion = 0L
    private var completed = false

    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    fun read(): JsonObject? = synchronized(draftIoLock1224) {
        // The backup file is checked too, because AtomicFile.openRead restores it when an earlier
        // write was interrupted.
        if (meta.baseFile.exists() || File(directory, "draft.json.bak").exists()) meta.openRead().let { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { Gson().fromJson(it.readText(), JsonObject::class.java) }
        } else null
    }

    fun photo(): Uri? = synchronized(draftIoLock1224) {
        // Only names that match the digest pattern are used. Any other stored name falls back to
        // "photo.jpg".
        val name = read()?.str("_photo")?.takeIf { ownedPhoto.matches(it) } ?: "photo.jpg"
        File(directory, name).takeIf { it.isFile }?.let(Uri::fromFile)
    }

    /**
     * A caller can reserve a version early and pass it in, so a slow older save cannot overwrite a
     * newer one.
     */
    fun save(value: JsonObject, photo: Uri?, context: Context, version: Long = reserveVersion()) = synchronized(draftIoLock1224) {
        // Writes after completion or older than the last persisted version are dropped.
        if (!completed && version > writtenVersion) {
            val copy = value.deepCopy()
            var newPhotoName: String? = null
            if (photo != null) {
                // The name comes from the request_id hash, so the same request reuses its file and
                // the next check skips compressing it again.
                val name = "photo-${digest(value.str("request_id"))}.jpg".also { newPhotoName = it }; val immutablePhoto = AtomicFile(File(directory, name))
                if (!immutablePhoto.baseFile.isFile) {
                    val bytes = context.contentResolver.openInputStream(photo)?.use { input -> PhotoCodec.compress(input.readLimited(26_214_400)) }
                        ?: error("Fotografija osnutka ni dosegljiva.")
                    val out = immutablePhoto.startWrite(); try { out.write(bytes); 
                        immutablePhoto.finishWrite(out) } catch (refreshed: Exception) { immutablePhoto.failWrite(out); throw refreshed }
                }
                copy.addProperty("_photo", name)
            } else copy.remove("_photo")
            val out = meta.startWrite()
            try {
                out.write(copy.toString().toByteArray())
                meta.finishWrite(out)
                writtenVersion = version
            } catch (error: Exception) {
                meta.failWrite(out)
                throw error
            }
            // When photo is null, newPhotoName stays null and every owned photo is removed.
            directory.listFiles()
                ?.filter { it.isFile && (ownedPhoto.matches(it.name) || it.name == "photo.jpg") && it.name != newPhotoName }
                ?.forEach { it.delete() }
        }
    }

    /**
     * The new instance shares the files but starts with a fresh version counter and completion
     * flag.
     */
    fun next(context: Context) = CatchDraft1222(context, owner)

    fun clear() = synchronized(draftIoLock1224) { meta.delete(); 
        directory.listFiles()?.filter { it.isFile && (ownedPhoto.matches(it.name) || it.name == "photo.jpg") }?.forEach { it.delete() }
    }

    /**
     * The completed flag stays set, so later saves on this instance are ignored.
     */
    fun complete() = synchronized(draftIoLock1224) { completed = true; clear() }
}
