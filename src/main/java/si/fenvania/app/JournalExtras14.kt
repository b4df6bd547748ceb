/*
 * Renders an editor for one journal section, with one outlined text field per entry of fields in
 * the map's insertion order; the key picks the value in draft and the map's value is the label.
 * Each keystroke replaces draft with an edited copy, so draft is the only place edits live until
 * they are saved. When editing is non-null, a save button sends the whole draft under kind, stores
 * the result in notes and closes the editor.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

internal class JournalExtras14(
    private val fields: LinkedHashMap<String, String>,
    private val scope: CoroutineScope,
    private val kind: String,
    private val draft: androidx.compose.runtime.MutableState<JsonObject>,
    private val service: SupabaseApi,
    private val auth: String,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val editing: androidx.compose.runtime.MutableState<JsonObject?>,
    private val notes: androidx.compose.runtime.MutableState<JsonObject>,
    private val editor: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            fields.forEach { (key, label) ->
                OutlinedTextField(
                    str(draft.value, key), {
                        // the checklist field allows a much longer text than the other fields
                        draft.value = draft.value.deepCopy().apply {
                            // Pasting 400 characters into a field other than checklist keeps only
                            // the first 300. The edited copy is assigned instead of changing draft
                            // in place, so the state receives a new object and not the same one
                            // altered.
                            addProperty(key, it.take(if (key == "checklist") 5000 else 300))
                        }
                    }, Modifier.fillMaxWidth(), label = { Text(label) },
                )
            }
            Text(status.value.tr())
            if (editing.value != null) TextButton({
                task(scope, busy, status) {
                    // Each entry's value is sent as its Gson element, not converted to a string.
                    val saved = service.journalUpdates(auth, kind, draft.value.entrySet().associate { it.key to it.value })
                    // The returned object replaces whatever notes held under kind.
                    notes.value = notes.value.deepCopy().apply { add(kind, saved) }
                    editor.value = null
                }
            }) { Text("Shrani".tr()) }
        }
    }
}
