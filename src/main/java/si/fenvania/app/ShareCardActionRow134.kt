/*
 * Renders three action buttons for a share card: the first launches a suspend load that fills the
 * shared preview, status, source and field states, the second shares the current preview bitmap,
 * and the third closes. The MutableState fields belong to the caller and are passed straight to
 * shareCardLoad134 and shareCardSave134, so the changes those calls make drive the enabled flags
 * here on recomposition.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareCardActionRow134(
        private val scope: CoroutineScope,
        private val loadPhoto: suspend () -> ByteArray,
        private val data: ShareCardData134,
        private val context: Context,
        private val onShare: ((File) -> Unit)?,
        private val onClose: () -> Unit,
        private val busy: MutableState<Boolean>,
        private val preview: MutableState<Bitmap?>,
        private val status: MutableState<String>,
        private val source: MutableState<ByteArray?>,
        private val fields: MutableState<Set<String>>
) {
    /** Composes the load, share and close actions; all are disabled while busy. */
    @Composable
    operator fun FlowRowScope.invoke() {
        TextButton(
                onClick = {
                    scope.launch {
                        // This runs in a launched coroutine because loadPhoto suspends; repeated
                        // taps are blocked only once busy becomes true.
                        shareCardLoad134(loadPhoto, data, busy, preview, status, source, fields)
                    }
                },
                enabled = !busy.value,
                content = saveLabel
        )
        // Preview is read at click time, so a null bitmap launches nothing, matching the enabled
        // check.
        TextButton(
                onClick = { preview.value?.let { scope.launch { shareCardSave134(onShare, context, busy, it, status) } } },
                enabled = !busy.value && preview.value != null,
                content = shareLabel
        )
        // Close calls onClose directly, with no coroutine.
        TextButton(onClick = onClose, enabled = !busy.value, content = closeLabel)
    }
}

/**
 * This label is used by the first button, which starts the load step.
 */
private val saveLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Pripravi"))
}

/**
 * This label is shown on the button that shares the prepared preview.
 */
private val shareLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Deli kartico"))
}
