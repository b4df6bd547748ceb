/*
 * Applies the current turns and crop to the source photo on the IO dispatcher, then passes the
 * saved Uri to onSaved before calling onDone. Any exception's message goes to status, and the busy
 * flag brackets the whole run.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePhoto(
    source: Uri,
    turns: MutableIntState,
    crop: MutableState<PhotoCrop134>,
    context: Context,
    onSaved: (Uri) -> Unit,
    onDone: () -> Unit,
    status: MutableState<String>,
    setBusy: (Boolean) -> Unit
) {
    setBusy(true)
    try {
        val saved = withContext(Dispatchers.IO) {
            editPhoto134(context, source, turns.intValue, crop.value)
        }
        onSaved(saved)
        onDone()
    } catch (error: Exception) {
        // A null message becomes empty text.
        status.value = error.message.orEmpty()
    } finally {
        setBusy(false)
    }
}
