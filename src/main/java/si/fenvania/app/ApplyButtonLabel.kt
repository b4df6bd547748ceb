/*
 * Shows the apply button's text, switching to a progress wording while the shared busy flag is
 * true.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ApplyButtonLabel(busy: MutableState<Boolean>) {
    Text(tr(if (busy.value) "Pripravljam fotografijo \u2026" else "Uporabi spremembe"))
}
