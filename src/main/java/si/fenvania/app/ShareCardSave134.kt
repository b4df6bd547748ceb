/*
 * Writes the rendered card to a file on the IO dispatcher, then passes the file to onShare or,
 * when that is null, opens a system share chooser for it. busy is set for the whole operation and
 * cleared on every exit path.
 */
package si.fenvania.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareCardSave134(
    onShare: ((File) -> Unit)?,
    context: Context,
    busy: MutableState<Boolean>,
    image: Bitmap,
    status: MutableState<String>,
) {
    busy.value = true
    try {
        val file = withContext(Dispatchers.IO) {
            saveShareCard134(context, image)
        }
        // A caller-supplied handler replaces the default chooser entirely.
        if (onShare != null) {
            onShare(file)
        } else {
            context.startActivity(
                Intent.createChooser(
                    sharePhotoIntent1224(context, file),
                    tr("Deli kartico"),
                )
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation ends the coroutine rather than setting the error status.
        throw error
    } catch (_: Exception) {
        // On failure only the status text changes; no preview or cached photo is touched.
        status.value = "Priprava kartice ni uspela. Poskusi znova."
    } finally {
        busy.value = false
    }
}
