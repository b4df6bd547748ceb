/*
 * Renders a cancel button whose click calls setRemovePlan with the shared removePlan state and
 * null. The lambda is remembered without keys, so it keeps the removePlan passed on the first
 * composition.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

@Composable
internal fun CancelRemoveButton(
    removePlan: MutableState<JsonObject?>,
) {
    val onClick = remember { { setRemovePlan(removePlan, null) } }
    TextButton(
        onClick = onClick,
    ) {
        Text(tr("Prekliči"))
    }
}
