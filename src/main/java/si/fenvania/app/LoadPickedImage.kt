/*
 * Encodes the picked image off the main thread and stores it in the draft as a custom background.
 * imageBusy stays true for the whole run and is cleared on every path. Any error message goes to
 * imageStatus.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedImage(
  imageBusy: MutableState<Boolean>,
  context: Context,
  uri: Uri,
  draft: MutableState<RuntimeSettings>,
  imageStatus: MutableState<String?>
) {
  imageBusy.value = true
    try {
        val dataUrl = withContext(context = Dispatchers.IO, block = {
            encodeImage(context, uri)
        })
        draft.value = draft.value.copy(background_preset = "custom", background_image = dataUrl)
        imageStatus.value = "Slika je pripravljena. Objaviš jo s Shranjevanjem."
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed image.
        throw error
    } catch (error2: Exception) {
        imageStatus.value = error2.message ?: "Slike ni mogoče odpreti."
    } finally {
        imageBusy.value = false
    }
}
