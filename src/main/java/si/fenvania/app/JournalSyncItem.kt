/*
 * Places the journal sync status in a lazy list item and gives it a reload action. That action
 * launches reloadJournal in the supplied scope. It passes along the same state holders this item
 * received, so the reload can update the journal state that other items read.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.JournalSyncItem(
    service: SupabaseApi,
    auth: String,
    scope: CoroutineScope,
    loaded: MutableState<Boolean>,
    api: Api,
    context: Context,
    diskKey: String,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>
) {
    // The reload lambda is remembered across recompositions and rebuilt only when a listed key
    // changes. rows, waters, sessions, tripDetails and status are not keys, so swapping one of
    // those holders keeps the old captures.
    JournalSyncStatus(
        service = service,
        auth = auth,
        onReload =
        remember(scope, loaded, api, auth, service, context, diskKey) {
            {
                // Each call starts a new coroutine, and nothing here cancels or skips an earlier
                // reload that is still running.
                scope.launch {
                    reloadJournal(
                        api,
                        auth,
                        loaded,
                        service,
                        rows,
                        waters,
                        sessions,
                        tripDetails,
                        status,
                        context,
                        diskKey
                    )
                }
            }
        }
    )
}
