/*
 * Builds a share-card preview bitmap off the main thread from a photo fetched once and cached in
 * source. The caller's states carry the progress: busy brackets the work, preview and status are
 * cleared first, then filled with the bitmap or an error message.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareCardLoad134(
    loadPhoto: suspend () -> ByteArray,
    data: ShareCardData134,
    busy: MutableState<Boolean>,
    preview: MutableState<Bitmap?>,
    status: MutableState<String>,
    source: MutableState<ByteArray?>,
    fields: MutableState<Set<String>>,
) {
    busy.value = true
    preview.value = null
    status.value = ""
    try {
        // Only when source is null is loadPhoto called, and its bytes are stored so later runs
        // reuse them.
        val bytes = source.value ?: loadPhoto().also { source.value = it }
        val lines = shareCardLines134(data, fields.value) { tr(it) }
        preview.value =
            withContext(Dispatchers.Default) {
                shareCardBitmap134(bytes, lines)
            }
        status.value = "Kartica je pripravljena."
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failure.
        throw error
    } catch (_: Exception) {
        // Dropping the cached bytes makes the next attempt fetch the photo again.
        source.value = null
        status.value = "Priprava kartice ni uspela. Poskusi znova."
    } finally {
        busy.value = false
    }
}
