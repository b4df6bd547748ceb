/*
 * Shows the confirming end-trip button, which runs journalExtrasEndTrip inside task together with
 * the shared busy and status states and is disabled while busy is set.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun JournalExtrasEndButton(scope: CoroutineScope, planner: Planner134Controller, service: SupabaseApi, auth: String, active: JsonObject?, endDay135: MutableState<String>, endTime135: MutableState<String>, endOriginal135: String?, onReload: () -> Unit, busy: MutableState<Boolean>, details: MutableState<List<JsonObject>>, notes: MutableState<JsonObject>, confirmEnd: MutableState<Boolean>, status: MutableState<String>) {
    TextButton(
        onClick = remember(scope, planner, service, auth, active, endDay135, endTime135, endOriginal135, onReload) {
            { task(scope, busy, status) { journalExtrasEndTrip(planner, service, auth, active, endOriginal135, onReload, endDay135, endTime135, details, notes, confirmEnd) } }
        },
        enabled = !busy.value
    ) { Text(tr("Končaj ribolov")) }
}
