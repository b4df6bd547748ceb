/*
 * Keeps string payloads as files named by an integer key in a given directory. Read, write and
 * prune are synchronized on one shared lock. Every read prunes first and every write prunes
 * afterwards. Pruning removes files older than a day and then, oldest first, files until the total
 * is 8 MiB or less.
 */
package si.fenvania.app

import java.io.File

/**
 * Predpomnilnik vodnih teles na disku z omejitvijo starosti in skupne velikosti.
 */
object WaterDiskCache {
    private const val MAX_AGE = 24L * 60 * 60 * 1000
    private const val MAX_BYTES = 8L * 1024 * 1024
    /**
     * The optional second dash lets files for negative keys match, so they are pruned too.
     */
    private val ownedName = Regex("waters--?[0-9]+\\.json")

    @Synchronized
    fun read(directory: File, key: Int): String? {
        prune(directory)
        val file = File(directory, "waters-$key.json")
        return runCatching { if (file.isFile && file.length() <= 4L * 1024 * 1024) file.readText() else null }.getOrNull()
    }

    @Synchronized
    fun write(directory: File, key: Int, value: String) {
        runCatching { File(directory, "waters-$key.json").writeText(value) }
        prune(directory)
    }

    @Synchronized
    fun prune(directory: File, now: Long = System.currentTimeMillis(), maxBytes: Long = MAX_BYTES, maxAge: Long = MAX_AGE) {
            val files = directory.listFiles()?.filter { it.isFile && ownedName.matches(it.name) } ?: return
            // Files with future timestamps also fall outside 0 until maxAge and are deleted.
            files.filter { now - it.lastModified() !in 0 until maxAge }.forEach { it.delete() }
            var total = files.filter(File::exists).sumOf(File::length)
            // Najprej brišemo najstarejše, dokler ne pademo pod mejo.
            files.filter(File::exists).sortedBy(File::lastModified).forEach { file ->
                if (total <= maxBytes) return@forEach
                val length = file.length()
                if (file.delete()) total -= length
            }
    }
}
