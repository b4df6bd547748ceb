/*
 * Renders a switch with a label for the publish flag. Each toggle is reported through change as a
 * string, and publish is only read here, so the caller must update it.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class EditCatchPublishSwitch(private val publish: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        fieldModifier: Modifier,
        change: (String) -> Unit,
    ) {
        Row(fieldModifier) {
            val checked = publish.value
            // The new state arrives as "true" or "false", so the switch only moves once the caller
            // writes publish.
            Switch(checked, { change(it.toString()) })
            Text(tr(if (publish.value) "Javen ulov" else "Zaseben ulov"))
        }
    }
}
