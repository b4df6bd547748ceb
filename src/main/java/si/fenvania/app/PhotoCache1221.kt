/*
 * Keeps decoded bitmaps in a process-wide LRU cache limited by bytes, and clears cache files.
 * configure resizes that limit from the device memory budget. pruneFiles deletes week-old camera
 * files after pruning the water cache. clearReconstructible empties memory, disk caches, waters
 * JSON files and map tiles, then prunes.
 */
package si.fenvania.app

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import java.io.File

internal object PhotoCache1221 {
    private val values = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Sizing by allocationByteCount makes the limit a byte count, so the default is 24 MiB
        // until configure runs.
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }
    fun configure(context: Context) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val budget = cacheBudget(manager.memoryClass, manager.isLowRamDevice)
        val maximum = budget.photoMiB * 1024 * 1024
        if (values.maxSize() != maximum) values.resize(maximum)
    }
    fun get(key: String): Bitmap? = values.get(key)
    fun put(key: String, value: Bitmap) { values.put(key, value) }
    fun clear() { values.evictAll() }

    fun pruneFiles(context: Context) {
        WaterDiskCache.prune(context.cacheDir)
        File(context.cacheDir, "camera").listFiles()?.filter {
            it.isFile && System.currentTimeMillis() - it.lastModified() > 7 * 24 * 60 * 60 * 1000L
        }?.forEach { it.delete() }
    }

    fun clearReconstructible(context: Context) {
        clear()
        DiskCache1224.clear(context)
        context.cacheDir.listFiles()?.filter {
            it.isFile && Regex("waters--?[0-9]+\\.json").matches(it.name)
        }?.forEach { it.delete() }
        File(context.cacheDir, "osm-tiles").deleteRecursively()
        pruneFiles(context)
    }
}
