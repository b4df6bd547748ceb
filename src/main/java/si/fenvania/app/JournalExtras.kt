/*
 * Builds the journal's extra Compose sections: a storage-status section, a panel for a trip in
 * progress with an end-of-fishing dialog, either a tools section or the planner, and editor
 * dialogs for gear, plans and per-trip notes. JournalExtras holds the shared state and passes it
 * to child composables, which change it after SupabaseApi calls. That state is the revisioned
 * gear/plans document, the trip details shared with the journal, a busy flag and a status message.
 * Each draft dialog keeps a snapshot of its starting values and passes a changed flag to
 * confirmExit134 together with its close action. tripHours totals trip durations from trip-detail
 * rows.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each row adds its whole hours; for example, 08:00 to 09:30 gives 5400 seconds, which is 1.5.
 * Missing times, unparsable timestamps and end-before-start rows add 0, so one bad row never fails
 * the sum.
 */
fun tripHours(details: List<JsonObject>): Double = details.sumOf { detail ->
    runCatching {
        if (str(detail, "started_at").isBlank() || str(detail, "ended_at").isBlank()) return@runCatching 0.0
        // Duration.seconds drops fractions of a second, and maxOf clamps a reversed interval to
        // zero.
        maxOf(0.0, Duration.between(Instant.parse(str(detail, "started_at")), Instant.parse(str(detail, "ended_at"))).seconds / 3600.0)
    }.getOrDefault(0.0)
}

@Composable
fun JournalSyncStatus(service: SupabaseApi, auth: String, onReload: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on auth, so an error from an earlier login is cleared when auth changes.
    val error = remember(auth) { mutableStateOf<String?>(null) }
    val details = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val deviceName = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val lastSync = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf("") }
    // Polls the outbox (pending entries, last sync, record notices) while the section is shown.
    LaunchedEffect(auth) { runSyncLoop(service, auth, pending, lastSync, status) }
    LaunchedEffect(auth) {
        // Each load is wrapped on its own, so the device lookup still runs when the session load
        // fails. If both fail, the device error is the one left showing.
        runCatching { details.value = service.featureRows(auth, "rd_profile_sessions") }.onFailure { error.value = journalUserFacingError(it) }
        // Only a device row whose "current" member exists and is not JSON null counts. With no
        // such row the name becomes an empty string.
        runCatching { deviceName.value = service.featureRows(auth, "rd_profile_devices").firstOrNull { it.has("current") && !it["current"].isJsonNull }?.let { str(it, "device_name") }.orEmpty() }.onFailure { error.value = journalUserFacingError(it) }
    }
    SettingsSection131("Stanje shranjevanja") {
        JournalSyncStatusContent(scope, service, auth, lastSync, onReload, pending, busy, status)
        error.value?.let { Text(tr(it)) }
    }
}

@Composable
fun JournalExtras(service: SupabaseApi, context: Context, auth: String, sessions: List<JsonObject>, catches: List<CatchItem>, tripDetails: MutableState<List<JsonObject>>, onCatch: (JsonObject) -> Unit, onReload: () -> Unit, onPhoto: (CatchItem) -> Unit, onSelect: (JsonObject) -> Unit = {}, showTools: Boolean = false) {
    // Keyed on auth, so a new login gets a fresh planner controller.
    val planner = remember(auth) { Planner134Controller() }
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val openCatch = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Starts with revision 0 and empty gear and plans arrays so children can read it before the
    // first reload returns.
    val document = remember {
        mutableStateOf(JsonObject().apply {
            addProperty("revision", 0)
            add("document", JsonObject().apply {
                add("gear", JsonArray())
                add("plans", JsonArray())
            })
        })
    }
    // The journal's trip details, so its reloads and these extras show the same trips.
    val notes = tripDetails
    val message = remember { mutableStateOf("") }
    val dialog = remember { mutableStateOf<String?>(null) }
    val selectedItem = remember { mutableStateOf<JsonObject?>(null) }
    val editSession = remember { mutableStateOf<JsonObject?>(null) }
    val year = remember { mutableStateOf(LocalDate.now(fishingZone).year.toString()) }
    val prevYear = remember { mutableStateOf((LocalDate.now(fishingZone).year - 1).toString()) }

    // Fills both the shared trip details and the document for this auth.
    suspend fun reload() = reloadJournalExtras(service, auth, notes, document)

    // Sends the revision currently held with the merged document, then replaces the whole local
    // document, revision included, with the server's response.
    suspend fun saveDocument(merged: JsonObject) {
        document.value = service.journalUpdates(
            auth,
            "save_notes",
            mapOf("revision" to document.value.get("revision").asInt, "document" to merged),
        ).asJsonObject
    }

    // Runs one background action at a time; a running action blocks new ones.
    fun task(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            // runCatching keeps a failure from skipping the reset below, so busy always returns to
            // false.
            runCatching { block() }.onFailure { message.value = it.message.orEmpty() }
            busy.value = false
        }
    }

    // A failed first load is shown through message rather than thrown.
    LaunchedEffect(auth) { runCatching { reload() }.onFailure { message.value = it.message.orEmpty() } }
    // A trip is in progress when it has a start time but no end time; the first such detail wins.
    val active = notes.value.firstOrNull { str(it, "started_at").isNotBlank() && str(it, "ended_at").isBlank() }
    // Null when no trip is active, because a session id string never equals null.
    val activeSession = sessions.firstOrNull { str(it, "id") == active?.let { detail -> str(detail, "session_id") } }
    // The section also appears with no active trip when there is a message to show.
    if (active != null || message.value.isNotBlank()) {
        SettingsSection131("Ribolov") { JournalExtrasColumnContent(active, activeSession, onCatch, busy, openCatch, message) }
    }
    // These are keyed on openCatch.value, so they are recomputed each time the dialog opens or
    // closes. Each opening therefore starts from the current instant, today and the current time.
    val catchDialogOpenedAt = remember(openCatch.value) { Instant.now().toString() }
    val catchStartedOn = remember(openCatch.value) { mutableStateOf(today122()) }
    // LocalTime's string starts with HH:mm, so "07:32:15.123" becomes "07:32".
    val catchStartedAt = remember(openCatch.value) { mutableStateOf(LocalTime.now(fishingZone).toString().take(5)) }
    if (openCatch.value) {
        AlertDialog(
            onDismissRequest = { openCatch.value = false },
            title = { JournalExtrasCatchTitle() },
            text = { DateTimeStatusContent(catchStartedOn, catchStartedAt, message) },
            confirmButton = { JournalExtrasEndButton(scope, planner, service, auth, active, catchStartedOn, catchStartedAt, catchDialogOpenedAt, onReload, busy, notes, document, openCatch, message) },
            dismissButton = { JournalExtrasCancelButton(openCatch) },
        )
    }
    if (showTools) {
        SettingsSection131("Orodja mojega dnevnika") {
            with(JournalExtrasColumnContent(
                showTools,
                sessions,
                planner,
                service,
                context,
                auth,
                scope,
                onReload,
                error,
                onSelect,
                catches,
                onPhoto,
                editSession,
                notes,
                document,
                selectedItem,
                dialog,
                message,
                busy,
            )) { Content() }
        }
    } else JournalPlanner134(service, context, auth, planner, false, document.value, notes.value) { changed -> task { reload(); if (changed) onReload() } }
    if (dialog.value == "gear" || dialog.value == "plans") {
        val kind = dialog.value!!
        // Linked maps keep the form fields in the order they are listed here.
        val labels = if (kind == "gear") linkedMapOf("name" to "Ime kombinacije", "rod" to "Palica", "line" to "Vrvica", "hook" to "Trnek", "rig" to "Naveza") else linkedMapOf("water" to "Voda", "date" to "Datum (LLLL-MM-DD)", "time" to "Čas (UU:MM)", "checklist" to "Seznam potrebščin")
        // A selected item is deep-copied so edits stay out of selectedItem until saved. A new item
        // gets a random id, and a new plan defaults to today at 07:00.
        val item = remember(kind, selectedItem.value) {
            val selected = selectedItem.value?.deepCopy()
            (if (selected != null) selected else JsonObject().apply {
                addProperty("id", UUID.randomUUID().toString())
                if (kind == "plans") { addProperty("date", today122()); addProperty("time", "07:00") }
            })
                .let { mutableStateOf(it) }
        }
        // Snapshot for the dirty check; JsonObject equality compares contents, so any edited field
        // makes itemChanged true.
        val baseItem = remember(kind, selectedItem.value) { item.value.deepCopy() }
        val itemChanged = item.value != baseItem
        // Closing is ignored while an action is running, so a save in flight cannot lose its
        // dialog.
        val closeItem = { if (!busy.value) dialog.value = null }
        val guardedCloseItem = confirmExit134(
            itemChanged,
            enabled = !busy.value,
            onClose = closeItem,
        )
        // Also blocks outside-tap and back dismissal while busy, before the confirmation wrapper
        // runs.
        val closeGuardedItem = { if (!busy.value) guardedCloseItem.invoke() }
        AlertDialog(onDismissRequest = closeGuardedItem, title = { JournalExtrasDraftTitle(kind) }, text = { JournalExtras14(labels, scope, kind, item, service, auth, message, selectedItem, document, dialog, busy)() }, confirmButton = { JournalExtrasDraftConfirm(scope, item, labels, kind, service, auth, document, dialog, busy, message) }, dismissButton = { CancelButton(guardedCloseItem, busy)() })
    }
    val edit = editSession.value
    if (edit != null) {
        // Notes are matched to the edited session through session_id; without a match, every field
        // starts empty.
        val note = notes.value.firstOrNull { str(it, "session_id") == str(edit, "id") }
        // Keyed on edit, so opening a different session reseeds all six fields from its note.
        val bait = remember(edit) { mutableStateOf(note?.let { str(it, "bait") }.orEmpty()) }
        val gear = remember(edit) { mutableStateOf(note?.let { str(it, "gear") }.orEmpty()) }
        val method = remember(edit) { mutableStateOf(note?.let { str(it, "fishing_method") }.orEmpty()) }
        val wind = remember(edit) { mutableStateOf(note?.let { str(it, "wind") }.orEmpty()) }
        val temp = remember(edit) { mutableStateOf(note?.let { str(it, "water_temperature_c") }.orEmpty()) }
        val level = remember(edit) { mutableStateOf(note?.let { str(it, "water_level") }.orEmpty()) }
        val confirmCancel = remember(edit) { mutableStateOf(false) }
        // Taken once per session, so dirty becomes true as soon as any of the six fields differs
        // from its starting value.
        val original = remember(edit) { listOf(bait.value, gear.value, method.value, wind.value, temp.value, level.value) }
        val current = listOf(bait.value, gear.value, method.value, wind.value, temp.value, level.value)
        val dirty = current != original
        // Like closeItem, refuses to close the note editor while busy.
        val closeNonError = { if (!busy.value) editSession.value = null }
        val cancelEdit = confirmExit134(
            dirty,
            enabled = !busy.value,
            onClose = closeNonError,
        )
        val cancelGuarded = { if (!busy.value) cancelEdit.invoke() }
        AlertDialog(onDismissRequest = cancelGuarded, title = { JournalExtrasNoteTitle(edit) }, text = { JournalExtrasFields(bait, gear, planner, method, confirmCancel, wind, temp, level, document, notes, message) }, confirmButton = { JournalExtras15_2(scope, planner, service, auth, edit, bait, gear, method, wind, temp, level, onReload, editSession, notes, document, busy, message)() }, dismissButton = { CancelButton(cancelEdit, busy)() })
    }
}

@Composable
private fun JournalExtrasCatchTitle() {
    Text(tr("Končaj ribolov"))
}

@Composable
private fun JournalExtrasDraftTitle(kind: String) {
    Text(tr(if (kind == "gear") "Oprema in naveze" else "Načrtovanje ribolova"))
}

@Composable
private fun JournalExtrasNoteTitle(session: JsonObject) {
    Text(sessionLabel122(session))
}

/**
 * Saves the drafted gear or plan item like the editor's own save button, so a new item (which has
 * no selected row) can be saved too.
 */
@Composable
private fun JournalExtrasDraftConfirm(scope: CoroutineScope, draft: MutableState<JsonObject>, fields: LinkedHashMap<String, String>, kind: String, service: SupabaseApi, auth: String, notes: MutableState<JsonObject>, editor: MutableState<String?>, busy: MutableState<Boolean>, status: MutableState<String>) {
    AppButton13(onClick = {
        task(scope, busy, status) {
            // The kind string doubles as the update action, and the draft's members are sent as a
            // key-to-JSON-value map.
            val saved = service.journalUpdates(auth, kind, draft.value.entrySet().associate { it.key to it.value })
            // A deep copy is edited so the state gets a new object. add replaces the existing gear
            // or plans member with the server's result.
            notes.value = notes.value.deepCopy().apply { add(kind, saved) }
            // Clearing the editor kind closes the draft dialog only after a successful save.
            editor.value = null
        }
    }, enabled = !busy.value) { Text(tr("Shrani")) }
}
