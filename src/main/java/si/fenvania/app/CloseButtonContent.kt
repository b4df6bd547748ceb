/*
 * Draws a back button that calls the close callback, and disables it while the shared busy flag is
 * true.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CloseButtonContent(private val close: () -> Unit,
 private val busy: MutableState<Boolean>,
 private val backLabel: String) {
    @Composable
    operator fun invoke() { 
        // Reading busy.value here makes the button recompose and re-enable when the flag changes.
        val localBusy = busy.value
        TextButton(
            onClick = { close() },
            enabled = !localBusy,
            content = { Text(backLabel) }
        )
     }
}
