/*
 * Renders a text button that calls the close callback when clicked, and keeps it disabled for as
 * long as the shared busy state holds true.
 */
package si.fenvania.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelButton(
    private val close: () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
                TextButton(
            enabled = !busy.value,
            onClick = { close() },
            content = ComposableSingletonsJournalPlanner134Kt.lambda2123974632,
        )
    }
}
