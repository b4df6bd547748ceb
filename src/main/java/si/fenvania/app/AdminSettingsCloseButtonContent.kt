/*
 * Close button for the admin settings dialog that calls `onClose` directly. It is disabled while
 * `busy` or `imageBusy` is true.
 */
package si.fenvania.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdminSettingsCloseButtonContent(
    private val busy: Boolean,
    private val onClose: () -> Unit,
    private val imageBusy: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // `imageBusy` is read as state during composition, so the button turns back on as soon as
        // that flag clears.
        TextButton(
            onClick = onClose,
            enabled = !busy && !imageBusy.value,
            content = adminSettingsCloseLabel,
        )
    }
}
