/*
 * Renders one journal entry of a lazy list as a full-width card. The card body comes from
 * journalTools1222CardContent, which gets the entry at idx plus the shared screen state passed
 * straight through: the catch, session, trip and spot lists, the edit, share and photo selections,
 * the status text, and the pending delete job and id.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
fun LazyItemScope.ownJournal1222Item(
    items: List<CatchItem>,
    idx: Int,
    sb: SupabaseApi,
    auth: String,
    showPhoto: MutableState<CatchItem?>,
    api: Api,
    ctx: Context,
    scope: CoroutineScope,
    loaded134: MutableState<Boolean>,
    cacheKey: String,
    edit: MutableState<CatchItem?>,
    share: MutableState<Int?>,
    catches: MutableState<List<CatchItem>>,
    savedSpots: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    deleteJob: MutableState<Job?>,
    pendingDeleteId: MutableState<Int?>
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // idx must be a valid index into items or this throws; the trailing () invokes the
        // returned content so it is emitted inside the Card.
        journalTools1222CardContent(items[idx], sb, api, ctx, auth, scope, loaded134, cacheKey, showPhoto, edit, share, catches, savedSpots, sessions, tripDetails, status, deleteJob, pendingDeleteId)()
    }
}
