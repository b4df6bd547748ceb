/*
 * Backs a Compose journal screen with small callbacks and one list builder. The import callbacks
 * take the Uri a document launcher returns and start a coroutine that hands it, with shared
 * progress states, to the CSV or PDF importer. The reload callbacks launch reloadCatches1222 with
 * the screen's busy, message and map states. Two of them first pass their dialog state and null to
 * another helper. Paired getter and setter functions wrap Boolean states. The builder fills a
 * LazyListScope with sections chosen by tab and by whether a SupabaseApi exists.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun OwnJournal1222Lambda80Lambda79(
    scope: CoroutineScope,
    context: Context,
    total: MutableState<Int>,
    ok: MutableState<Int>,
    fail: MutableState<Int>,
    msg: MutableState<String>,
    running: MutableState<Boolean>,
    uri: Uri?
) {
    // With no Uri nothing is launched, so the importer never receives null.
    if (uri == null) return
    // The import runs in the caller's scope, so cancelling that scope cancels it; the states are
    // passed through unchanged.
    scope.launch {
        importCsvFromUri(context, uri, total, ok, fail, msg, running)
    }
}

private fun OwnJournal1222Lambda82Lambda81(
    scope: CoroutineScope,
    context: Context,
    api: SupabaseApi,
    token: String,
    rows: MutableState<List<CatchItem>?>,
    busy: MutableState<Boolean>,
    mode: MutableState<String?>,
    msg: MutableState<String>,
    uri: Uri?
) {
    if (uri == null) return
    scope.launch {
        importPdfFromUri(context, uri, api, token, rows, busy, mode, msg)
    }
}

private fun OwnJournal1222Lambda86Lambda85(
    scope: CoroutineScope,
    d: MutableState<JsonObject?>,
    api: Api?,
    mt: String,
    busy: MutableState<Boolean>,
    sb: SupabaseApi,
    ab: MutableState<AlertDialog?>,
    msg: MutableState<String>,
    ms: MutableState<List<AlertDialog>?>,
    sm: MutableState<Map<String, Double>?>,
    avgMol: MutableState<Map<String, Double>?>,
    context: Context,
    token: String,
) { OwnJournal1222Lambda21(d, null)
    // The helper call runs synchronously before the reload starts, and the reload is only
    // launched, not awaited, so this returns at once.
    scope.launch {
        reloadCatches1222(api, mt, busy, sb, ab, msg, ms, sm, avgMol, context, token)
    };return Unit
}

private fun OwnJournal1222Lambda100Lambda99(
    scope: CoroutineScope,
    d: MutableState<CatchItem?>,
    api: Api?,
    mt: String,
    busy: MutableState<Boolean>,
    sb: SupabaseApi,
    ab: MutableState<AlertDialog?>,
    msg: MutableState<String>,
    ms: MutableState<List<AlertDialog>?>,
    sm: MutableState<Map<String, Double>?>,
    avgMol: MutableState<Map<String, Double>?>,
    context: Context,
    sumMol: String,
) { OwnJournal1222Lambda57(d, null);scope.launch {
            reloadCatches1222(api, mt, busy, sb, ab, msg, ms, sm, avgMol, context, sumMol)
        };return Unit
}

/**
 * Reading value here from composition subscribes the caller, so a later write through the matching
 * setter causes recomposition.
 */
private fun OwnJournal1222Lambda111(state: MutableState<Boolean>): Boolean = state.value

private fun OwnJournal1222Lambda112(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun OwnJournal1222Lambda114(state: MutableState<Boolean>): Boolean = state.value

private fun OwnJournal1222Lambda115(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun OwnJournal1222Lambda118Lambda117(
    scope: CoroutineScope,
    api: Api?,
    mt: String,
    busy: MutableState<Boolean>,
    sb: SupabaseApi,
    ab: MutableState<AlertDialog?>,
    msg: MutableState<String>,
    ms: MutableState<List<AlertDialog>?>,
    sm: MutableState<Map<String, Double>?>,
    avgMol: MutableState<Map<String, Double>?>,
    context: Context,
    sumMol: String,
    isOffline:Boolean,
) {   scope.launch {
        // Unlike the two reload callbacks above, this one touches no dialog state before
        // launching.
        reloadCatches1222(api, mt, busy, sb, ab, msg, ms, sm, avgMol, context, sumMol)
    };return Unit
}

/**
 * Emits items in a fixed order: header, filters, tool actions, account, photo viewer, exports,
 * templates, maintenance, summary, then one row per catch.
 */
private fun OwnJournal1222Lambda128Lambda127(
    tab: String,
    supabase: SupabaseApi?,
    catches: List<CatchItem>,
    dialogState: MutableState<*>,
    scope: CoroutineScope,
    busy: MutableState<*>,
    api: Api,
    token: String,
    context: Context,
    userId: String,
    fishFilter: MutableState<*>,
    message: MutableState<*>,
    rows: MutableState<*>,
    dateFilter: MutableState<*>,
    waterFilter: MutableState<*>,
    templateName: MutableState<*>,
    templateFish: MutableState<*>,
    templateWater: MutableState<*>,
    templates: MutableState<*>,
    accountOpen: MutableState<*>,
    photoIndex: MutableState<Int?>,
    photos: MutableState<*>,
    csvLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportMessage: MutableState<*>,
    expandedId: MutableState<*>,
    editItem: MutableState<*>,

    LazyColumn: LazyListScope,

) {
// The header is emitted for every tab, so the list never starts empty.
LazyColumn.item {
    JournalHeader1222(
        dialogState, scope, busy, api, token, supabase, context, userId,
        fishFilter, message, rows, dateFilter, waterFilter
    )
}
if (tab == "filters") {
    LazyColumn.item { JournalFilters1222(fishFilter, message, waterFilter, dateFilter) }
}
// Every tools section also needs a SupabaseApi; with tab "tools" and supabase null, only the
// header, the optional photo viewer, the summary and the rows remain.
if (supabase != null && tab == "tools") {
    LazyColumn.item {
        JournalToolsActions1222(
            supabase, token, scope, busy, api, context, userId,
            message, rows, dateFilter, waterFilter, dialogState
        )
    }
}
// The account section depends only on supabase being present. With tab "exports" and supabase set,
// the order is header, account, optional photo viewer, exports, summary, rows.
if (supabase != null) {
    LazyColumn.item {
        JournalAccount1222(
            supabase, context, token, scope, busy, api, userId, tab, dateFilter,
            message, templateName, templateFish, templateWater, rows, waterFilter,
            dialogState, templates, accountOpen
        )
    }
}
// The photo viewer ignores the tab and shows whenever this lookup on photoIndex is non-null.
if (OwnJournal1222Lambda35(photoIndex) != null) {
    LazyColumn.item { JournalPhotoViewer1222(photos, photoIndex) }
}
if (tab == "exports") {
    LazyColumn.item { JournalExports1222(catches, csvLauncher, pdfLauncher, exportMessage) }
}
if (supabase != null && tab == "tools") {
    LazyColumn.item {
        JournalTemplates1222(supabase, token, message, templates, templateName, templateFish, templateWater)
    }
}
if (supabase != null && tab == "tools") {
    LazyColumn.item {
        JournalMaintenance1222(
            supabase, context, token, scope, busy, api, userId,
            message, rows, dateFilter, waterFilter, dialogState
        )
    }
}
LazyColumn.item { JournalSummary1222(catches, dialogState) }

// Keying by id keeps row state tied to each catch across reorders; Compose rejects duplicate keys,
// so ids in catches must be unique.
LazyColumn.items(catches, key = { it.id }) { catch ->
    JournalCatchRow1222(
        catch, catches, supabase, token, templates, api, context, scope, busy, userId,
        expandedId, editItem, message, rows, dateFilter, waterFilter, dialogState, photos, photoIndex
    )
}
}

// Parses an optional positive number; a comma is accepted as the decimal separator.
private fun editedNumber1222(v: String): Double? = when {
    // Blank or whitespace-only input means "no value" and yields null instead of an error.
    v.isBlank() -> null
    else -> v.trim().replace(',', '.').toDoubleOrNull()?.also {
        // Example: " 2,5 " becomes "2.5" and returns 2.5. "0" fails require, while "NaN" and
        // "Infinity" parse but fail isFinite. "abc" parses to null and reaches the throw. Every
        // rejection is an IllegalArgumentException with the same message.
        require(it.isFinite() && it > 0.0) { "Vnesi pozitivno število ali pusti prazno." }
    } ?: throw IllegalArgumentException("Vnesi pozitivno število ali pusti prazno.")
}
