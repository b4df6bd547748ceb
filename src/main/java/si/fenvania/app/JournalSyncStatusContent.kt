/*
 * Renders a sync status panel inside a column. It splits pending rows into submitted entries and
 * local photo drafts, shows when the last sync succeeded and lists each row. Its button launches
 * runSyncAndReload with the same shared states that this panel reads.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.JournalSyncStatusContent(
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
    lastSync: MutableState<String?>,
    onReload: () -> Unit,
    rows: MutableState<List<JsonObject>>,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
                // Every pending row that is not a local photo draft is a submitted entry waiting for sync
                val submitted = rows.value.count { it.str("kind") != "photo_draft" }
                // Drafts are the remaining rows, so 5 rows with 2 photo drafts give submitted 3
                // and draftCount 2.
                val draftCount = rows.value.size - submitted
                Text(if (submitted == 0) tr("Vsi oddani vnosi so shranjeni.") else tr("Oddani vnosi čakajo na sinhronizacijo.") + " " + submitted)
                if (draftCount > 0) Text(tr("Lokalni osnutki še niso oddani.") + " " + draftCount)
                // Instant.parse expects an ISO-8601 instant string and throws on any other format.
                Text(lastSync.value?.let { tr("Zadnja uspešna sinhronizacija") + ": " + Instant.parse(it).atZone(fishingZone).format(DateTimeFormatter.ofPattern("d. M. yyyy HH:mm")) } ?: tr("Zadnja uspešna sinhronizacija še ni zabeležena."))
                // A non-draft row shows its translated error text, or the waiting message when
                // that text is blank.
                rows.value.forEach { row -> Text(tr(pendingLabel134(row.str("kind"))) + " · " + if (row.str("kind") == "photo_draft") tr("Osnutek lahko nadaljuješ pri ulovu.") else tr(row.str("error")).ifBlank { tr("Čaka na povezavo") }) }
                // The button is disabled while busy is true.
                OutlinedButton(onClick = { scope.launch { runSyncAndReload(api, auth, onReload, busy, rows, lastSync, status) } }, enabled = !busy.value, content = { JournalExtrasButtonLabel() })
                Text(tr(status.value))
}

@Composable
internal fun JournalExtrasButtonLabel() {
    Text(tr("Sinhroniziraj zdaj"))
}
