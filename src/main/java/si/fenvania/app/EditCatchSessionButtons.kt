/*
 * Renders a picker for the catch's session. A button shows the current choice and opens or closes
 * a list of sessions on the catch's lake, plus a "none" option. A pick is reported through change
 * as the session id, and the list then closes. The selected value is only read here, so the caller
 * must write it back.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject

internal class EditCatchSessionButtons(
    private val sessions: List<JsonObject>,
    private val choose: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val item: CatchItem,
) {
    /**
     * Shared by every session button. It reports the id first, then closes the list.
     */
    private fun onSessionPicked(change: (String) -> Unit, session: JsonObject, choose: MutableState<Boolean>) {
        change(session.str("id"))
        choose.value = false
    }

    @Composable
    operator fun invoke(
        fieldModifier: Modifier,
        change: (String) -> Unit,
    ) {
        Column(fieldModifier) {
            OutlinedButton({ choose.value = !choose.value }) {
                // Label of the currently selected session
                val current = sessions.firstOrNull { it.str("id") == selected.value }
                // If no session in sessions matches, the raw id is shown instead.
                Text(current?.str("cat_name_sl") ?: selected.value)
            }
            if (choose.value) {
                TextButton({
                    // An empty id clears the session.
                    change("")
                    choose.value = false
                }) {
                    Text(tr("Brez"))
                }
                // Only sessions on the catch's lake can be picked
                val sessionsForLake = sessions.filter { it.str("lake_id") == item.lake_id.toString() }
                for (session in sessionsForLake) {
                    TextButton({ onSessionPicked(change, session, choose) }) {
                        Text(session.str("cat_name_sl"))
                    }
                }
            }
        }
    }
}
