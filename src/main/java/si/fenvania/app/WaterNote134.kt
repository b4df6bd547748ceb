/*
 * Offers a personal note per water. A button opens a dialog that loads the signed-in owner, any
 * draft kept on the device and the stored note, and then lets the user edit the note. The stored
 * body becomes the baseline, and the editor differs from it when a draft was restored or the user
 * types. Drafts sit in shared preferences as JSON under the key from noteKey: draft writes them
 * and the dialog's load reads them back on the next open. A queued water_note entry for the same
 * catalog key, or a failed load, marks the note as pending, and the review dialog then also shows
 * WaterNoteDialog134Content.
 */
package si.fenvania.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun WaterNoteEntry134(
    service: SupabaseApi,
    context: Context,
    auth: String,
    water: MapWater,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // open resets to false whenever auth or the source URL changes, so an open dialog does not
    // carry over to another account or water.
    var open by remember(auth, water.sourceUrl) { mutableStateOf(false) }
    // Nothing is drawn without auth or for a source URL outside the fixed catalog prefix.
    if (auth.isBlank() || !water.sourceUrl.startsWith("https://www.ribiskekarte.si/")) return
    OutlinedButton(
        onClick = { open = true },
        modifier = modifier.heightIn(min = 48.dp).semantics { contentDescription = tr("Moja opomba za vodo") },
        contentPadding = PaddingValues(3.dp)
    ) { Text(if (compact) "✎" else tr("Moja opomba za vodo")) }
    // Closing the dialog only clears open, which removes it from composition.
    if (open) WaterNoteDialog134(service, context, auth, water) {
        open = false
    }
}

@Composable
fun WaterNoteDialog134(
    service: SupabaseApi,
    context: Context,
    auth: String,
    water: MapWater,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Mode 0 is Context.MODE_PRIVATE, so only this app can read the drafts.
    val preferences = remember { context.getSharedPreferences("rd-water-notes134", 0) }
    val ownerState = remember { mutableStateOf("") }
    var owner by ownerState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    val baselineState = remember { mutableStateOf("") }
    var baseline by baselineState
    val revisionState = remember { mutableStateOf<Long?>(null) }
    var revision by revisionState
    val requestIdState = remember { mutableStateOf<String?>(null) }
    var requestId by requestIdState
    var loading by remember { mutableStateOf(true) }
    val statusState = remember { mutableStateOf<String?>("") }
    var status by statusState
    val pendingState = remember { mutableStateOf(false) }
    var pending by pendingState
    val confirmDraftState = remember { mutableStateOf<JsonObject?>(null) }
    var confirmDraft by confirmDraftState
    // Set while the stored note is read, a save runs or a queued note is discarded.
    val busy = remember { mutableStateOf(false) }
    // dirty compares against the stored body, not the draft, so a restored draft "a" over a stored
    // "b" counts as dirty from the start.
    val dirty = body != baseline
    val available = !loading
    // Closing with unsaved changes keeps a local draft before leaving.
    val close = confirmExit134(dirty, true, available, { next ->
        if (body == baseline || draft(water, preferences, owner, body, revision, requestId) { status = it }) next()
    }, onClose)
    // A change of auth or URL cancels the running load and starts a new one.
    LaunchedEffect(auth, water.sourceUrl) {
        try {
            owner = service.journalOwner134(auth)
            // A missing entry returns null from the block, and runCatching catches unparseable
            // JSON, so either case means no draft.
            val local = runCatching { JSONObject(preferences.getString(noteKey(water, owner), null) ?: return@runCatching null) }.getOrNull()
            if (local != null) {
                    body = local.optString("body")
                    // draft writes JSONObject.NULL for a missing revision, and isNull turns that
                    // back into null rather than optLong's 0.
                    revision = local.takeUnless { it.isNull("revision") }?.optLong("revision")
                    requestId = local.takeUnless { it.isNull("request_id") }?.optString("request_id")
            }
            val row = service.media134(auth, "note", mapOf("catalog_key" to water.sourceUrl))
            baseline = row.str("body")
            if (local == null) {
                body = baseline
                // The server revision is used only when there is no draft, so a draft keeps its
                // own revision, which may be null.
                revision = row.get("revision").asLong
            }
            // A queued entry counts only if its kind is water_note and its payload's catalog_key
            // equals this water's URL.
            pending = service.pendingEntries(auth).any {
                it.str("kind") == "water_note" && it.getAsJsonObject("payload")?.str("catalog_key") == water.sourceUrl
            }
            if (pending) status = "Opomba čaka na sinhronizacijo."
                else if (local != null && revision == null) {
                    status = "Osnutek je obnovljen. Pred shranjevanjem primerjaj shranjeno opombo."
                }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load is not shown as an error status.
            throw e
        } catch (e: Exception) {
            status = e.message.orEmpty()
            // A failed load also sets pending, so the note is handled like a queued one.
            pending = true
        } finally {
            // loading clears even after an error, so available turns true either way.
            loading = false
        }
    }
    // Dismissing goes through close, so unsaved edits are drafted rather than dropped. The body
    // drafts every keystroke, reads the stored note for review and saves through its actions.
    Dialog(onDismissRequest = close) {
        // The State holders are passed instead of their values, so edits made inside write back to
        // this dialog, and the returned composable is invoked at once.
        WaterNoteDialog134Lambda2(close, busy, water, preferences, scope, service, auth, bodyState, pendingState, requestIdState, ownerState, revisionState, statusState, confirmDraftState, onClose, baselineState)()
    }
    // confirmDraft holds a stored note under review. Confirming adopts its body and revision as
    // the baseline, while dismissing leaves both unchanged.
    confirmDraft?.let { shown ->
        AlertDialog(
            onDismissRequest = { confirmDraft = null },
            confirmButton = { TextButton(onClick = { baseline = shown.str("body"); revision = shown.get("revision").asLong; confirmDraft = null }) { Text(tr("Nadaljuj")) } },
            dismissButton = { TextButton(onClick = { confirmDraft = null }) { Text(tr("Prekliči")) } },
            title = { Text(tr("Pri naslednjem shranjevanju bo tvoja opomba zamenjala trenutno shranjeno opombo. Nadaljujem?")) },
            text = {
                Column(modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    // A blank stored body shows a placeholder instead of empty space.
                    Text(shown.str("body").ifBlank { tr("Opomba je prazna.") })
                    // A queued note keeps the dialog locked until it is discarded here.
                    if (pending) WaterNoteDialog134Content(scope, service, auth, water, shown, preferences, busy, baselineState, revisionState, requestIdState, ownerState, bodyState, statusState, pendingState, confirmDraftState)
                    Text(tr("Pri naslednjem shranjevanju bo tvoja opomba zamenjala trenutno shranjeno opombo. Nadaljujem?"))
                }
            }
        )
    }
}

// Drafts are kept per account and water under a hashed key.
internal fun noteKey(water: MapWater, owner: String): String =
    DiskCache1224.digest("$owner:${water.sourceUrl}")

/**
 * Stores the editor state as one JSON entry and reports whether it was written. A blank owner
 * writes nothing and returns false without a status, so the dirty-close check does not move on. A
 * failed commit sets a status and returns false.
 */
internal fun draft(
    water: MapWater,
    preferences: SharedPreferences,
    owner: String,
    body: String,
    revision: Long?,
    requestId: String?,
    setStatus: (String) -> Unit
): Boolean {
    if (owner.isBlank()) return false
    // commit writes at once and returns success, which the caller needs before leaving. Nulls are
    // stored as JSONObject.NULL, so the loader's isNull checks read them back as null.
    val saved = preferences.edit().putString(noteKey(water, owner), JSONObject().put("owner_id", owner).put("catalog_key", water.sourceUrl).put("body", body).put("revision", revision ?: JSONObject.NULL).put("request_id", requestId ?: JSONObject.NULL).toString()).commit()
    if (!saved) setStatus("Osnutka ni mogoče shraniti. Ohrani odprt obrazec.")
    return saved
}
