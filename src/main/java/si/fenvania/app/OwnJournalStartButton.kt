/*
 * Renders a status message and a Start button whose click launches reload on the given scope,
 * refilling the shared journal states.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.OwnJournalStartButton(
    scope: CoroutineScope,
    loaded134: MutableState<Boolean>,
    api: Api,
    auth: String,
    service: SupabaseApi,
    context: Context,
    diskKey: String,
    status: MutableState<String>,
    rows: MutableState<List<CatchItem>>,
    waters134: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>
) {
    // Blank status shows nothing; other text passes through tr first.
    if (status.value.isNotBlank()) Text(tr(status.value))
    // The remembered click lambda is keyed only on scope, loaded134, api, auth, service, context
    // and diskKey, so swapping just the state holders keeps the old lambda.
    OutlinedButton(onClick = remember(scope, loaded134, api, auth, service, context, diskKey) { { scope.launch { reload(api, auth, loaded134, service, rows, waters134, sessions, tripDetails, status, context, diskKey) } } }) {
        Text(tr("Start"))
    }
}
