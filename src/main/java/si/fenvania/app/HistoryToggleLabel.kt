/*
 * Renders a row label whose text follows a boolean expanded flag that the caller owns.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HistoryToggleLabel(private val expanded: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading expanded.value during composition makes this text recompose whenever the flag
        // flips.
        Text(tr(if (expanded.value) "Skrij zgodovino" else "Prikaži zgodovino"))
    }
}
