/*
 * Renders one fishing-day session from items as a card in a lazy list, picked by its index. The
 * text comes from the session's JSON fields and from the shared waters and catches state. Each
 * button gets an action object that holds the same MutableState holders the screen passed in, so
 * state those actions change is seen by every composable that reads those holders.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FishingDaysItemContent(
    private val items: List<JsonObject>,
    private val coroutineScope: CoroutineScope,
    private val api: SupabaseApi,
    private val auth: String,
    private val onCatch: (JsonObject?) -> Unit,
    private val context: Context,
    private val watersState: MutableState<List<Lake>>,
    private val catchesState: MutableState<List<CatchItem>>,
    private val copyTemplateState: MutableState<JsonObject?>,
    private val editState: MutableState<JsonObject?>,
    private val editingState: MutableState<Boolean>,
    private val selectedDateState: MutableState<String>,
    private val deleteJobState: MutableState<Job?>,
    private val deleteIdState: MutableState<String?>,
    private val sessionsState: MutableState<List<JsonObject>>,
    private val statusState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val session = items[index]
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(sessionLabel122(session), style = MaterialTheme.typography.titleMedium)
                // Lake ids are turned into strings and compared with the session's lake_id, and
                // with no match the fixed label Voda is shown.
                val water = watersState.value.firstOrNull { it.id.toString() == str(session, "lake_id") }
                Text(water?.name ?: "Voda")
                // Only weather_notes gets a placeholder when blank, while other_details and notes
                // are shown as they are, even when empty.
                Text(str(session, "weather_notes").ifBlank { "Vreme ni zabeleženo." })
                Text(str(session, "other_details"))
                Text(str(session, "notes"))
                // Counts the catches whose session_id equals this session's id, so three catches
                // sharing that id show 3.
                val linkedCatches = catchesState.value.count { it.session_id == str(session, "id") }
                Text("${tr("Povezani ulovi")}: $linkedCatches")
                // The copy runs in a coroutine on coroutineScope, so it outlives the click and is
                // tied to that scope's lifetime.
                TextButton(remember(coroutineScope, api, auth, session) { SaveFishingDayAction(coroutineScope, session, api, auth, copyTemplateState, editState, selectedDateState, editingState) }) { Text(tr("Kopiraj v nov dan")) }
                // remember keeps one action per session and builds a new one only when session
                // changes, not when the captured state holders do.
                TextButton(remember(session) { FishingDays122EditAction(session, copyTemplateState, editState, editingState) }) { Text(tr("Spremeni")) }
                OutlinedButton(remember(onCatch, session) { CatchCallback(onCatch, session) }) { Text(tr("Odstrani iz zaznambe")) }
                TextButton(remember(session, coroutineScope, api, auth, context) { DeleteSessionAction(session, coroutineScope, deleteJobState, deleteIdState, api, auth, sessionsState, context, watersState, catchesState, statusState) }) { Text(tr("Izbriši zaznambo")) }
            }
        }
    }
}
