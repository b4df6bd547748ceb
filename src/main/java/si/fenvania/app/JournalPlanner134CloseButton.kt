/*
 * Renders a text button that calls closeStart134 when tapped and stays disabled while busy holds
 * true.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun JournalPlanner134CloseButton(closeStart134:()->Unit,busy:MutableState<Boolean>) {
    TextButton(closeStart134,enabled=!busy.value){Text(tr("Prekliči"))}
}
