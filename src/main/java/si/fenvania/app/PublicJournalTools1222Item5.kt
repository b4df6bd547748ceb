/*
 * Renders one button that launches loadJournal in the given coroutine scope, handing it the
 * service, the auth token and the shared busy, filter, rows, more and status holders.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws only the search button; the load itself runs in loadJournal.
 */
@Composable
private fun PublicJournalTools1222Item5(
    coroutineScope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    busy: MutableState<Boolean>,
    filter: MutableState<JournalFilter1222>,
    rows: MutableState<List<JsonObject>>,
    more: MutableState<Boolean>,
    status: MutableState<String>,
    scope: LazyItemScope
) {
    // The click lambda is remembered with the coroutine scope, service and auth token as keys, so
    // it is rebuilt only when one of those changes. The button is enabled from busy.value, so it
    // cannot be pressed while busy is true.
    AppButton13(
        onClick = remember(coroutineScope, service, auth) {
            {
                // Reloads the journal from the start (no appending)
                coroutineScope.launch {
                    loadJournal(service, auth, busy, filter, rows, more, status, true)
                }
            }
        },
        enabled = !busy.value
    ) { Text(tr("Išči")) }
}
