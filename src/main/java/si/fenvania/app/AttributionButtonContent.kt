/*
 * Text button whose click only sets the shared attribution flag to false; whatever reads that
 * state closes the dialog.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Button that closes the map attribution dialog.
@Composable
internal fun AttributionButtonContent(attributionOpen: MutableState<Boolean>) {
    TextButton(
        onClick = { attributionOpen.value = false },
        content = { Text("OK") }
    )
}
