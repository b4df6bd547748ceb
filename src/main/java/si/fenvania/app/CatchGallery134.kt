package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog body for one catch's photos. All state is hoisted into the caller, so this composable
 * holds none of its own.
 */
@Composable
internal fun catchGalleryDialogSurface(
    close: () -> Unit, busy: MutableState<Boolean>, scope: CoroutineScope, api: SupabaseApi,
    auth: String, catchId: Int, rows: MutableState<List<JsonObject>>, owner: MutableState<String>,
    context: Context, locked: MutableState<Boolean>, dirty: MutableState<Boolean>,
    request: MutableState<String>, revision: MutableState<Long>, status: MutableState<String>,
    reviewed: MutableState<JsonObject>, picker: ManagedActivityResultLauncher<String, List<Uri>>,
    onSaved: () -> Unit
) {
    // Keyed on close, so the back callback is rebuilt only when a different close function is
    // passed.
    val back = remember(close) { { close() } }
    // Back is ignored while an operation is in progress.
    BackHandler(enabled = !busy.value, onBack = back)
    Surface { catchGalleryDialogContent(scope, api, auth, catchId, rows, owner, context, busy, locked, dirty, request, revision, status, reviewed, picker, onSaved, close) }
}

@Composable
private fun catchGalleryDialogContent(
    scope: CoroutineScope, api: SupabaseApi, auth: String, catchId: Int,
    rows: MutableState<List<JsonObject>>, owner: MutableState<String>, context: Context,
    busy: MutableState<Boolean>, locked: MutableState<Boolean>, dirty: MutableState<Boolean>,
    request: MutableState<String>, revision: MutableState<Long>, status: MutableState<String>,
    reviewed: MutableState<JsonObject>, picker: ManagedActivityResultLauncher<String, List<Uri>>,
    onSaved: () -> Unit, close: () -> Unit
) {
    // Height is capped at 720.dp and the column scrolls, so long galleries scroll inside the
    // dialog instead of growing past that height.
    Column(Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Fotografije ulova"), style = MaterialTheme.typography.titleLarge)
        rows.value.forEachIndexed { index, row -> Card(Modifier.fillMaxWidth()) { with(CatchGalleryDialog134Content(index, row, api, auth, owner, context, scope, catchId, busy, locked, rows, dirty, request, revision, status)) { invoke() } } }
        // status holds an untranslated key that is translated at display time.
        Text(tr(status.value))
        // Disabled while busy, so another save cannot start from here until the current operation
        // clears busy.
        TextButton({ scope.launch { catchGalleryReviewLoad(api, auth, catchId, busy, reviewed, status) } }, enabled = !busy.value) { Text(catchGalleryDialogSaveLabel()) }
        ActionRow134 { with(ActionRowContent(picker, scope, catchId, api, auth, onSaved, close, busy, locked, revision, rows, request, status, dirty)) { invoke() } }
    }
}

private fun catchGalleryDialogSaveLabel() = tr("Preveri shranjene fotografije")
