/*
 * Lets a user edit the photos of one catch in a dialog opened from a text button. All editor state
 * lives in MutableState holders created once in catchGalleryDialog and passed by reference to the
 * surface, the content and the suspend helpers, so every part reads and writes the same rows, busy
 * flag and revision. One effect loads the owner, the stored gallery and the pending entries when
 * the dialog opens. Later actions run as coroutines on the dialog's scope. A separate alert shows
 * the stored photos before the own selection replaces the queued save.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the button, and the dialog while open is true. Because open is keyed on item.id and auth,
 * a different catch or token recreates it as false and hides a dialog left open. A successful save
 * closes the dialog before onSaved runs.
 */
@Composable
fun CatchGalleryEntry134(
    service: SupabaseApi,
    context: Context,
    auth: String,
    item: CatchItem,
    onSaved: () -> Unit
) {
    val open = remember(item.id, auth) { mutableStateOf(false) }
    TextButton({ open.value = true }) { Text(tr("Uredi galerijo")) }
    if (open.value) {
        catchGalleryDialog(service, context, auth, item.id, { open.value = false }, {
            open.value = false
            onSaved()
        })
    }
}

/**
 * Holds the gallery editor's state for one catch. The photos come from the local draft, else from a queued save,
 * else from the stored gallery. Picked photos stay on the device until Shrani sends them through the outbox.
 */
@Composable
private fun catchGalleryDialog(api: SupabaseApi, context: Context, auth: String, catchId: Int, onClose: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Photo rows in display order; the list is replaced as a whole rather than edited in place.
    val rows = remember { mutableStateOf(emptyList<JsonObject>()) }
    // Journal owner from journalOwner134; stays empty until the load succeeds.
    val owner = remember { mutableStateOf("") }
    // True until the first load ends, so nothing can be changed before it.
    val busy = remember { mutableStateOf(true) }
    // Set during load when a queued save exists for this catch.
    val locked = remember { mutableStateOf(false) }
    // Starts true when a draft or queued save was loaded, so closing stores it again as a draft.
    val dirty = remember { mutableStateOf(false) }
    // Starts null here and is only handed on to the helpers that use it.
    val request = remember { mutableStateOf<String?>(null) }
    // Null until load; the local entry's revision wins over the stored revision134.
    val revision = remember { mutableStateOf<Long?>(null) }
    val status = remember { mutableStateOf("") }
    // Non-null opens the review alert with this stored gallery.
    val reviewed = remember { mutableStateOf<JsonObject?>(null) }
    // The picker returns an empty list on cancel, and then nothing is launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { addPhotos(uris, dirty, busy, rows, context, owner, api, auth, catchId, request, revision, status) }
    }
    // Keyed on auth and catchId, so a change of either cancels this load and runs it again.
    LaunchedEffect(auth, catchId) {
        try {
            owner.value = api.journalOwner134(auth)
            val stored = api.media134(auth, "photos", mapOf("id" to catchId))
            // Entries without a catch_id compare as null and are left out.
            val entries = api.pendingEntries(auth).filter { it["catch_id"]?.asInt == catchId }
            val queued = entries.firstOrNull { it.str("kind") == "photos" }
            // A draft wins over a queued save. With both present, the rows come from the draft
            // while locked is still set by the queued entry.
            val local = entries.firstOrNull { it.str("kind") == "photo_draft" } ?: queued
            rows.value = rows(local ?: stored, "photos").map { it.asJsonObject }
            // A missing or JSON-null revision on the local entry falls back to the stored one.
            revision.value = local?.get("revision")?.takeUnless { it.isJsonNull }?.asLong ?: stored["revision134"].asLong
            dirty.value = local != null
            // A queued save locks the gallery until the journal sends it or a review discards it.
            locked.value = queued != null
            status.value = queued?.str("error").orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.value = e.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
    // Unsaved changes are stored as the draft before the dialog closes; a failed store keeps it open.
    val close: () -> Unit = { if (dirty.value) scope.launch { catchGalleryClose(api, auth, catchId, onClose, busy, revision, rows, status) } else onClose() }
    // Outside taps and dismiss requests are ignored while busy; otherwise they follow the same
    // close path as back.
    Dialog(onDismissRequest = { if (!busy.value) close() }) {
        catchGalleryDialogSurface(close, busy, scope, api, auth, catchId, rows, owner, context, locked, dirty, request, revision, status, reviewed, picker, onSaved)
    }
    // The review shows the stored photos. Keeping the own selection drops the queued save and takes the stored
    // revision, so the selection can be saved again.
    reviewed.value?.let { stored ->
        AlertDialog(
            onDismissRequest = { reviewed.value = null },
            title = { Text(catchGalleryDialogSaveLabel()) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    Text(tr("Pri naslednjem shranjevanju bo tvoj izbor zamenjal shranjeni vrstni red in naslovnico. Nadaljujem?"))
                    // The thumbnail is shown when present; a blank thumbnail_path falls back to
                    // the full photo.
                    rows(stored, "photos").map { it.asJsonObject }.forEach { SharedImage(api, auth, it.str("thumbnail_path").ifBlank { it.str("photo_path") }, "fish-photos", tr("Fotografija"), true) }
                }
            },
            confirmButton = {
                TextButton({ scope.launch { catchGalleryPendingDiscard(api, auth, stored, busy, catchId, revision, dirty, request, rows, locked, reviewed, status) } }, enabled = !busy.value) { Text(tr("Potrdi")) }
            },
            dismissButton = { TextButton({ reviewed.value = null }) { Text(tr("Prekliči")) } }
        )
    }
}

@Composable
internal fun catchGalleryDialogSurface(
    close: () -> Unit, busy: MutableState<Boolean>, scope: CoroutineScope, api: SupabaseApi,
    auth: String, catchId: Int, rows: MutableState<List<JsonObject>>, owner: MutableState<String>,
    context: Context, locked: MutableState<Boolean>, dirty: MutableState<Boolean>,
    request: MutableState<String?>, revision: MutableState<Long?>, status: MutableState<String>,
    reviewed: MutableState<JsonObject?>, picker: ManagedActivityResultLauncher<String, List<Uri>>,
    onSaved: () -> Unit
) {
    // Remembered per close instance so BackHandler gets a stable callback between recompositions.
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
    request: MutableState<String?>, revision: MutableState<Long?>, status: MutableState<String>,
    reviewed: MutableState<JsonObject?>, picker: ManagedActivityResultLauncher<String, List<Uri>>,
    onSaved: () -> Unit, close: () -> Unit
) {
    // Height is capped at 720 dp and the column scrolls, so long galleries stay inside the dialog.
    Column(Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Fotografije ulova"), style = MaterialTheme.typography.titleLarge)
        // Each row gets its own card, and its index is passed so row actions can address its
        // position in rows.
        rows.value.forEachIndexed { index, row -> Card(Modifier.fillMaxWidth()) { with(CatchGalleryDialog134Content(index, row, api, auth, owner, context, scope, catchId, busy, locked, rows, dirty, request, revision, status)) { invoke() } } }
        Text(tr(status.value))
        // Loads the stored gallery into reviewed, which opens the alert; disabled while another
        // operation runs.
        TextButton({ scope.launch { catchGalleryReviewLoad(api, auth, catchId, busy, reviewed, status) } }, enabled = !busy.value) { Text(catchGalleryDialogSaveLabel()) }
        // Holds the picker, save and close actions, which share the same state holders as the rows
        // above.
        ActionRow134 { with(ActionRowContent(picker, scope, catchId, api, auth, onSaved, close, busy, locked, revision, rows, request, status, dirty)) { invoke() } }
    }
}

/**
 * Shared by the review button and the alert title so both show the same text.
 */
private fun catchGalleryDialogSaveLabel() = tr("Preveri shranjene fotografije")
