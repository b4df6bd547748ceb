/*
 * Shows a cancel text button that closes the end-trip confirmation by setting the shared
 * confirmEnd flag back to false.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun JournalExtrasCancelButton(confirmEnd: MutableState<Boolean>) {
    TextButton(onClick = remember { { confirmEnd.value = false } }, enabled = true) { Text(tr("Prekliči")) }
}
