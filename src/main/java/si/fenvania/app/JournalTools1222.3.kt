/*
 * This is the own-journal screen. One composable keeps all of its state in remembered
 * MutableStates and passes them to private helpers, which draw the list and act on editor, planner
 * and file-picker results. Data first comes from a disk cache under an account-scoped key. It is
 * then loaded again through reload, and every later save, plan change or sync goes through
 * ReloadJournalAction with the same states. Early returns pick one mode in a fixed order: the
 * session editor, the dashboard, the local statistics list, and last the tabbed journal with its
 * planner and start dialog. The export launchers read extraRows, the filter and the sessions only
 * when a file has been picked.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each early return below ends the frame, so if several mode states are set at once, the first
 * check wins. For example, an active trip together with immersive set shows the session editor,
 * not the dashboard.
 */
@Composable
fun OwnJournal1222(
    api: Api,
    userApi: SupabaseApi?,
    context: Context,
    token: String,
    currentLake: Lake?,
    uiJourney: JsonObject?,
    onClose: () -> Unit,
    useLocalJournal: Boolean = false,
) {
    // Set to a session row to open the session editor, which then replaces the whole screen as
    // long as userApi is present.
    val activeTrip = remember { mutableStateOf<JsonObject?>(null) }
    // The catch whose lake and specimen the dashboard opens with; it is cleared each time the
    // dashboard closes.
    val selected = remember { mutableStateOf<CatchItem?>(null) }
    val saved = remember { mutableStateOf<List<Lake>>(emptyList()) }
    // A row with a non-blank started_at and a blank ended_at counts as a running trip, both for
    // the catch action and for the start guard.
    val serverSessions = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Starts from uiJourney and is the trip the dashboard is given; the catch action and the
    // fishing-days tab overwrite it.
    val uiTrip = remember { mutableStateOf(uiJourney) }
    val fishingDays = remember { mutableStateOf(false) }
    val editingLake = remember { mutableStateOf<Lake?>(null) }
    val editingSession = remember { mutableStateOf<JsonObject?>(null) }
    val streamAuth = "Bearer $token"
    val scope = rememberCoroutineScope()
    // It starts true when the caller passes a journey or a lake, so the screen opens on the
    // dashboard and the loading effect waits until the dashboard is left.
    val immersive = remember { mutableStateOf(uiJourney != null || currentLake != null) }
    val catches = remember { mutableStateOf<List<CatchItem>>(emptyList()) }
    val completedSessions = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val filter = remember { mutableStateOf(JournalFilter1222()) }
    // The catch-action effect treats a status starting with "Podatki morda" as a finished load, so
    // this text also serves as a load signal.
    val status = remember { mutableStateOf("Nalaganje …") }
    val editingCatch = remember { mutableStateOf<CatchItem?>(null) }
    val photoCatch = remember { mutableStateOf<CatchItem?>(null) }
    // Holds only the catch id, which is what ShareCatch1222 is given.
    val sharingCatch = remember { mutableStateOf<Int?>(null) }
    // The rows the export section hands to the CSV and PDF launchers (ExportSection's exported).
    val extraRows = remember { mutableStateOf<List<CatchItem>>(emptyList()) }
    val journalLayout = LocalJournalLayout134.current
    // The shared layout, if any, mirrors immersive mode as its editing flag and is reset to false
    // on dispose, so it does not stay in editing after this screen leaves.
    DisposableEffect(immersive.value, journalLayout) { journalLayout?.editing = immersive.value; onDispose { journalLayout?.editing = false } }
    // The account prefix keeps cached journals of different accounts apart.
    val diskKey = "${DiskCache1224.account(context)}:journal"
    // Handed to the helpers as loaded: the list semantics read true as refreshed and false as
    // loading. Keying it on the auth header makes a new token start from false.
    val refreshing = remember(streamAuth) { mutableStateOf(false) }
    // This reruns whenever immersive mode or the auth header changes but loads only outside
    // immersive mode, so returning from the dashboard reloads the journal.
    LaunchedEffect(immersive.value, streamAuth) {
        if (immersive.value) return@LaunchedEffect
        try {
            // The cache is read on the IO dispatcher. If the result is null, nothing is shown
            // early and the status stays on loading.
            withContext(Dispatchers.IO) { cachedOwnJournal(context, diskKey) }?.let { cached ->
                catches.value = cached.getAsJsonArray("catches").map { Gson().fromJson(it, CatchItem::class.java) }
                completedSessions.value = cached.getAsJsonArray("sessions").map { it.asJsonObject }
                status.value = "Lokalni podatki · osvežujem …"
            }
            // Runs even when the cache was found, so the cached view is only a first picture until
            // the server answer arrives.
            reload(api, streamAuth, refreshing, userApi, catches, saved,
                completedSessions, serverSessions, status, context, diskKey)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving the screen stops the effect
            // instead of showing an error.
            throw exception
        } catch (exception: Exception) { status.value = tr("Podatki morda niso posodobljeni.") + " " + tr(exception.message.orEmpty()) }
    }
    // CreateDocument lets the user choose the target file; the callback gets null when the picker
    // is cancelled.
    val csvLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        ownJournal1222Lambda80Lambda79(scope, context, extraRows, completedSessions, filter, serverSessions, status, uri)
    }
    val pdfLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        ownJournal1222Lambda82Lambda81(scope, context, userApi, streamAuth, extraRows, completedSessions, filter, status, uri)
    }
    if (activeTrip.value != null && userApi != null) {
        // The editor gets the saved lakes and the row's session_date as its date.
        SessionEditor122(userApi, context, streamAuth, saved.value, activeTrip.value, str(activeTrip.value!!, "session_date"), null,
            {
                activeTrip.value = null
            },
            {
                // After a save the editor closes and the whole journal reloads, so the edited
                // session shows up in the lists.
                ownJournal1222Lambda86Lambda85(scope, activeTrip, api, streamAuth, refreshing, userApi, catches, saved, completedSessions, serverSessions, status, context, diskKey)
            })
        return
    }
    if (immersive.value) {
        // Back leaves the dashboard instead of the screen, which brings back the journal and
        // reruns the loading effect.
        BackHandler { immersive.value = false }
        // The lake is the saved one whose id equals the selected catch's lake_id, otherwise
        // currentLake. For example, a selected catch with lake_id 7 and a saved lake 7 opens lake
        // 7; with nothing selected, currentLake is used.
        V1Dashboard(api, context, token, saved.value.firstOrNull { it.id == selected.value?.lake_id } ?: currentLake, userApi, uiTrip.value, selected.value?.specimen_id) { immersive.value = false; selected.value = null }
        return
    }
    // These dialogs do not return, so they draw over whichever list follows.
    photoCatch.value?.let { item -> CatchPhotoDialog(api, streamAuth, item, userApi) { photoCatch.value = null } }
    // Without userApi the catch stays in editingCatch but no editor appears.
    editingCatch.value?.let { item ->
        if (userApi != null) {
            EditCatch1222(userApi, streamAuth, item, completedSessions.value, catches.value,
                {
                    editingCatch.value = null
                },
                {
                    ownJournal1222Lambda100Lambda99(scope, editingCatch, api, streamAuth, refreshing, userApi, catches, saved, completedSessions, serverSessions, status, context, diskKey)
                })
        }
    }
    sharingCatch.value?.let { id ->
        if (userApi != null) ShareCatch1222(userApi, streamAuth, context, id) { sharingCatch.value = null }
    }
    // Local mode shows only the start button and the statistics: no tabs, planner or start dialog.
    if (useLocalJournal) {
        LazyColumn(
            modifier = Modifier.testTag("journal-statistics134").semantics { stateDescription = tr(if (refreshing.value) "Podatki so osveženi." else "Nalaganje …") }.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (userApi != null) item { OwnJournalStartButton(scope, refreshing, api, streamAuth, userApi, context, diskKey, status, catches, saved, completedSessions, serverSessions) }
            item { OwnJournalStatsItem(catches, completedSessions, serverSessions, photoCatch) }
        }
        return
    }
    // Without a provided layout, a remembered one stands in; its panel decides which section the
    // list shows.
    val panelLayout = LocalJournalLayout134.current ?: remember { JournalLayout134() }
    val panel = panelLayout.panel
    val tripAction = LocalJournalAction134.current
    // The planner controller, the dialog flag and the permission flag are all recreated when the
    // token changes.
    val plannerController = remember(streamAuth) { Planner134Controller() }
    val startDialogVisible = remember(streamAuth) { mutableStateOf(false) }
    val recordingPermission = remember(streamAuth) { mutableStateOf(false) }
    // The planner starts from an empty document at revision 0, and every change it reports reloads
    // the journal.
    if (userApi != null) JournalPlanner134(userApi, context, streamAuth, plannerController, false, JsonObject().apply {
        addProperty("revision", 0)
        add("document", JsonObject())
    }, serverSessions.value) { ownJournal1222Lambda118Lambda117(scope, api, streamAuth, refreshing, userApi, catches, saved, completedSessions, serverSessions, status, context, diskKey, it) }
    if (startDialogVisible.value && userApi != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { if (!recordingPermission.value) startDialogVisible.value = false },
            confirmButton = {
                TextButton(enabled = !recordingPermission.value, onClick = { startDialogVisible.value = false }) { Text(tr("Zapri")) }
            },
            title = { Text(tr("Javne objave med ribolovom")) },
            text = {
                OwnJournalPage1222Content(completedSessions, recordingPermission, scope, userApi, streamAuth, startDialogVisible, refreshing, api, context, diskKey, catches, saved, serverSessions, status)
            })
    }
    // The keys rerun this effect when the pending action, the load flag, planner readiness or the
    // status change, so a pending action waits until its conditions hold.
    LaunchedEffect(tripAction?.pending, refreshing.value, plannerController.ready, status.value) {
        // The catch action goes ahead once data is loaded, catches are already shown, or the load
        // has failed. It does not wait forever on a failed network.
        if (tripAction?.pending == "catch" && (refreshing.value || catches.value.isNotEmpty() || status.value.startsWith("Podatki morda"))) {
            tripAction?.consume(); selected.value = null
            // The running trip is the first server row started but not ended. Its session_id is
            // matched against the completed sessions' id.
            val active = serverSessions.value.firstOrNull { str(it, "started_at").isNotBlank() && str(it, "ended_at").isBlank() }
            uiTrip.value = completedSessions.value.firstOrNull { str(it, "id") == active?.let { row -> str(row, "session_id") } }
                ?.deepCopy()?.also { it.addProperty("_active134", true) }
            immersive.value = true
        }
        // Starting needs both the loaded journal and a ready planner; the action is consumed
        // before the running-trip check, so a blocked start is not retried.
        if (tripAction?.pending == "start" && refreshing.value && plannerController.ready) {
            tripAction?.consume()
            // Only one trip may run: an open server session stops the start and explains why in
            // the status.
            if (serverSessions.value.any { str(it, "started_at").isNotBlank() && str(it, "ended_at").isBlank() }) {
                status.value = "Ribolov že poteka. Nadaljuj ali končaj prejšnjega."
                return@LaunchedEffect
            }
            // The planner starts the trip when it can; otherwise the start dialog is shown.
            if (plannerController.available) plannerController.start() else startDialogVisible.value = true
        }
    }
    // filter1222 runs only when one of its four inputs changes; its result is the visible catch
    // list handed to the list body.
    val layout = remember(catches.value, filter.value, serverSessions.value, completedSessions.value) {
        filter1222(catches.value, filter.value, serverSessions.value, completedSessions.value)
    }
    // The two sub-tabs: the entered catches and the fishing days. A day's card hands its day to the
    // catch form, as the trip's catch button does.
    Column(Modifier.fillMaxSize()) {
        // Tabs exist only when signed in, and the selected index follows fishingDays.
        if (userApi != null) TabRow(if (fishingDays.value) 1 else 0) {
            listOf("Vneseni ulovi", "Lovni dnevi").forEachIndexed { index, label ->
                Tab(fishingDays.value == (index == 1), { fishingDays.value = index == 1 }, text = { Text(tr(label)) })
            }
        }
        // A fishing day opens the dashboard with that day as the trip and no selected catch.
        if (fishingDays.value && userApi != null) FishingDays122(userApi, context, streamAuth) { selected.value = null; uiTrip.value = it; immersive.value = true }
        else LazyColumn(
            modifier = Modifier.testTag("own-journal-list").semantics { stateDescription = tr(if (refreshing.value) "Podatki so osveženi." else "Nalaganje …") }.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) { ownJournal1222Lambda128Lambda127(panel, userApi, layout, status, scope, refreshing, api, streamAuth, context, diskKey, filter, catches, saved, completedSessions, serverSessions, selected, uiTrip, immersive, photoCatch, activeTrip, editingLake, editingSession, csvLauncher, pdfLauncher, extraRows, editingCatch, sharingCatch, this) }
    }
}

// The CSV launcher's result: writes the exported rows with the sessions of the filtered period.
private fun ownJournal1222Lambda80Lambda79(
    scope: CoroutineScope,
    context: Context,
    rows: MutableState<List<CatchItem>>,
    sessions: MutableState<List<JsonObject>>,
    filter: MutableState<JournalFilter1222>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    uri: Uri?,
) {
    // No file picked, no export.
    if (uri == null) return
    // The launched export reads the states when it runs, not when the file was picked.
    scope.launch { exportJournalCsv(context, uri, rows, sessions, filter, tripDetails, status) }
}

// The PDF launcher's result: the complete journal PDF when signed in, otherwise the catch-only one.
private fun ownJournal1222Lambda82Lambda81(
    scope: CoroutineScope,
    context: Context,
    service: SupabaseApi?,
    auth: String,
    rows: MutableState<List<CatchItem>>,
    sessions: MutableState<List<JsonObject>>,
    filter: MutableState<JournalFilter1222>,
    status: MutableState<String>,
    uri: Uri?,
) {
    // A cancelled picker writes nothing and leaves the status unchanged.
    if (uri == null) return
    scope.launch {
        try {
            // When signed in, the full journal PDF includes the sessions that exportSessions134
            // picks for the current filter. Otherwise only the exported rows go into pdf1222,
            // built on the IO dispatcher.
            val bytes = if (service != null) completeJournalPdf(service, auth, rows.value, exportSessions134(sessions.value, filter.value))
            else withContext(Dispatchers.IO) { pdf1222(rows.value) }
            // A null output stream becomes an error whose message ends up in the status through
            // the catch below.
            withContext(Dispatchers.IO) {
                (context.contentResolver.openOutputStream(uri) ?: error("Datoteka ni dosegljiva")).use { it.write(bytes) }
            }
            status.value = "Izvoz je shranjen."
        } catch (e: Exception) {
            // A failure without a message leaves an empty status.
            status.value = e.message ?: ""
        }
    }
}

// Closing the session editor after a save: the editor goes away and the journal reloads.
private fun ownJournal1222Lambda86Lambda85(
    scope: CoroutineScope,
    activeTrip: MutableState<JsonObject?>,
    api: Api,
    auth: String,
    loaded: MutableState<Boolean>,
    service: SupabaseApi,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String,
) {
    // The editor closes first, so it is gone before the reload finishes.
    activeTrip.value = null
    // ReloadJournalAction builds the reload, and the trailing call runs it at once.
    ReloadJournalAction(scope, api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey)()
}

// Closing the catch editor after a save: the editor goes away and the journal reloads.
private fun ownJournal1222Lambda100Lambda99(
    scope: CoroutineScope,
    editingCatch: MutableState<CatchItem?>,
    api: Api,
    auth: String,
    loaded: MutableState<Boolean>,
    service: SupabaseApi,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String,
) {
    // The catch editor closes at once, then the same reload as after a session save runs.
    editingCatch.value = null
    ReloadJournalAction(scope, api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey)()
}

// The planner reports every change (a saved or started plan, a deleted one); the journal reloads.
private fun ownJournal1222Lambda118Lambda117(
    scope: CoroutineScope,
    api: Api,
    auth: String,
    loaded: MutableState<Boolean>,
    service: SupabaseApi,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String,
    @Suppress("UNUSED_PARAMETER") changed: Boolean,
) {
    // The changed flag is ignored: every planner report reloads the same way.
    ReloadJournalAction(scope, api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey)()
}

// The list body: the header with the search, the panel chosen in the navigation (filters, exports,
// tools), the trip and planner, one card per filtered catch, then the records and fish history.
private fun ownJournal1222Lambda128Lambda127(
    panel: String,
    service: SupabaseApi?,
    visible: List<CatchItem>,
    status: MutableState<String>,
    scope: CoroutineScope,
    loaded: MutableState<Boolean>,
    api: Api,
    auth: String,
    context: Context,
    diskKey: String,
    filter: MutableState<JournalFilter1222>,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    selected: MutableState<CatchItem?>,
    uiTrip: MutableState<JsonObject?>,
    immersive: MutableState<Boolean>,
    photo: MutableState<CatchItem?>,
    activeTrip: MutableState<JsonObject?>,
    @Suppress("UNUSED_PARAMETER") editingLake: MutableState<Lake?>,
    @Suppress("UNUSED_PARAMETER") editingSession: MutableState<JsonObject?>,
    csvLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exported: MutableState<List<CatchItem>>,
    edit: MutableState<CatchItem?>,
    share: MutableState<Int?>,
    list: LazyListScope,
) {
    // Everything but the filters and the exports needs the signed-in service.
    if (service != null) list.item { ItemContent(status, scope, loaded, api, auth, service, context, diskKey, filter, rows, waters, sessions, tripDetails)(this) }
    // Filters and exports work without the service, on the catches already loaded.
    if (panel == "filters") list.item { FilterItem(filter, rows, tripDetails, sessions) }
    // The export section gets the visible catches and writes the rows to export into exported,
    // which the launchers read later.
    if (panel == "exports") list.item { Card(Modifier.fillMaxWidth()) { ExportSection(visible, csvLauncher, pdfLauncher, exported)(this) } }
    // Without the service, the list ends after the filter and export panels.
    if (service == null) return
    // The sync tools appear only in the tools panel; the extras item below is shown for every
    // panel.
    if (panel == "tools") list.item { JournalSyncItem(service, auth, scope, loaded, api, context, diskKey, rows, waters, sessions, tripDetails, status) }
    list.item { JournalExtrasItem(service, context, auth, scope, loaded, api, diskKey, panel, sessions, rows, selected, uiTrip, immersive, waters, tripDetails, status, photo, activeTrip)(this) }
    // Cards are keyed by catch id, so each card's remembered delete state follows its catch when
    // the filtered list changes.
    list.items(
        visible.size,
        OwnJournal1222ItemsKey({ (it as CatchItem).id }, visible),
        OwnJournal1222ItemsContentType(OwnJournal1222ItemsDefault1, visible),
    ) { idx ->
        // Per card: a second delete on the same card within the grace period replaces the first.
        val deleteJob = remember { mutableStateOf<Job?>(null) }
        // Holds the id of the catch whose delete is waiting; non-null swaps the card for the
        // notice.
        val pendingDelete = remember { mutableStateOf<Int?>(null) }
        // While the delete waits, its notice with Razveljavi stands in place of the card.
        if (pendingDelete.value != null) DeleteNoticeItem(deleteJob, pendingDelete)(this)
        else ownJournal1222Item(visible, idx, service, auth, photo, api, context, scope, loaded, diskKey, edit, share, rows, waters, sessions, tripDetails, status, deleteJob, pendingDelete)
    }
    // "New" in a fish's history opens the catch form for that fish.
    list.item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { FishHistory134(service, auth, rows.value, { photo.value = it }) { selected.value = it; immersive.value = true } } }
}
