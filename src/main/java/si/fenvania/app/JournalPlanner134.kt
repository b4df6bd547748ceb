/*
 * Builds the journal's fishing-planner screen: a list of planned trips, a pre-departure gear
 * checklist, and dialogs to edit a plan, start a trip and delete a plan. Plans arrive as JSON
 * objects from the planner table or from an older journal document. planDraft134 turns either form
 * into an editable draft, and planState134 derives each plan's state from the linked trip details.
 * Every server write goes through the local perform wrapper, whose busy flag disables the controls
 * until the write finishes. The controller's editPlan, startVisible and startPlan fields choose
 * which dialog is shown.
 */
package si.fenvania.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URI
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Fills every draft field from the plan, trying the newer key first and then the older one. A plan
 * with only an id becomes today at 07:00, ending at 11:00. For a start of 22:00, the default end
 * is 02:00 on the next day, because it is computed on a LocalDateTime.
 */
internal fun planDraft134(p: JsonObject, waters: List<Lake>): PlanDraft134 {
    val starts = str(p, "starts_on").ifBlank { str(p, "date").ifBlank { today122() } }
    val time = str(p, "starts_at").ifBlank { str(p, "time").ifBlank { "07:00" } }
    // take(5) trims a stored "07:30:00" to "07:30" before parsing. A date or time that does not
    // parse throws here, so callers must be ready for an exception.
    val start = LocalDateTime.of(LocalDate.parse(starts), LocalTime.parse(time.take(5)))
    val end = start.plusHours(4)
    return PlanDraft134(
        str(p, "id").ifBlank { UUID.randomUUID().toString() },
        str(p, "revision").toIntOrNull() ?: 0,
        lakeId = str(p, "lake_id").toIntOrNull() ?: waters.singleOrNull { it.name == str(p, "water") }?.id,
        startDate = starts,
        startTime = time.take(5),
        endDate = str(p, "ends_on").ifBlank { end.toLocalDate().toString() },
        endTime = str(p, "ends_at").ifBlank { end.toLocalTime().toString() }.take(5),
        note = str(p, "note").ifBlank { str(p, "checklist") },
    )
}

/**
 * Without a session_id the plan is "planned". Otherwise the first detail with the same session_id
 * decides: a non-blank ended_at means "completed" and a non-blank started_at means "active". A
 * missing detail, or one with neither field set, gives "linked".
 */
fun planState134(p: JsonObject, details: List<JsonObject>): String {
    val id = str(p, "session_id")
    if (id.isBlank()) return "planned"
    val detail = details.firstOrNull { str(it, "session_id") == id }
    return when {
        !detail?.let { str(it, "ended_at") }.isNullOrBlank() -> "completed"
        !detail?.let { str(it, "started_at") }.isNullOrBlank() -> "active"
        else -> "linked"
    }
}

/**
 * Any state other than the three named ones, including "linked", falls to the last label.
 */
private fun planStateLabel134(state: String): String = when (state) {
    "planned" -> "Načrtovan"
    "active" -> "Aktiven"
    "completed" -> "Zaključen"
    else -> "Povezan ribolov"
}

/**
 * Only names shared by more than one water get a suffix, so a unique name stays short.
 */
internal fun waterLabel134(lake: Lake, all: List<Lake>): String {
    val duplicates = all.count { it.name == lake.name } > 1
    if (!duplicates) return lake.name
    // The suffix is the second-to-last non-blank path segment of the catalog URL with dashes
    // turned to spaces. For example, "/a/upper-area/x" gives "upper area". If parsing throws or
    // there are fewer than two segments, "#" plus the id is used instead.
    val area = runCatching {
        URI(lake.catalog_url).path.split('/')
            .filter(String::isNotBlank)
            .dropLast(1)
            .lastOrNull()?.replace('-', ' ')
    }.getOrNull()
    return "${lake.name} · ${area ?: "#${lake.id}"}"
}

@Composable
internal fun PlannerWater134(
    waters: List<Lake>,
    favorites: List<Int>,
    recent: List<Int>,
    selected: Int?,
    enabled: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    // The flag is kept as a state object as well as a delegate, so the confirm button and the row
    // content get the same flag that the dialog reads.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    var query by remember { mutableStateOf("") }
    // Opening the picker always clears the previous search.
    OutlinedButton(onClick = { query = ""; open = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text(
            waters.firstOrNull { it.id == selected }?.let { waterLabel134(it, waters) } ?: tr("Izberi vodo"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { PlannerWaterButton(openState)() },
        title = { Text(tr("Izberi vodo")) },
        text = {
            val base = favorites.mapNotNull { id -> waters.firstOrNull { it.id == id } } +
                recent.mapNotNull { id -> waters.firstOrNull { it.id == id } }
            val results = if (query.isBlank()) base.distinctBy { it.id }
                else waters.filter { it.name.contains(query.trim(), true) }.sortedWith(NameTieBreak(FavoriteRecentOrder(favorites, recent)))
            Column {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(tr("Išči vodo")) })
                if (query.isBlank() && base.isNotEmpty()) Text("Pogosto in nedavno", Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold)
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // LazyColumn keys must be unique, so each id may appear only once in results.
                    items(results.size, key = { "planner-${results[it].id}" }) { WaterItemContent(results, onSelect, openState, favorites, waters)(this, it) }
                }
            }
        },
    )
}
@Composable
internal fun JournalPlanner134(
    service: SupabaseApi,
    context: Context,
    auth: String,
    controller: Planner134Controller,
    showPlanning: Boolean,
    legacy: JsonObject,
    details: List<JsonObject>,
    onChanged: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // State keyed on auth starts empty again when the account changes. The unkeyed state below,
    // such as status, busy and the filter, carries over.
    val plansState = remember(auth) { mutableStateOf(emptyList<JsonObject>()) }
    val plans by plansState
    val watersState = remember(auth) { mutableStateOf(emptyList<Lake>()) }
    val waters by watersState
    val favoritesState = remember(auth) { mutableStateOf(emptyList<Int>()) }
    val favorites by favoritesState
    val recentState = remember(auth) { mutableStateOf(emptyList<Int>()) }
    var recent by recentState
    val prefsState = remember(auth) { mutableStateOf<SharedPreferences?>(null) }
    var prefs by prefsState
    val times135 = remember(auth) { mutableStateOf(false) }
    var loaded by remember(auth) { mutableStateOf(false) }
    val docState = remember(auth) { mutableStateOf(JsonObject().apply { addProperty("revision", 0); add("items", JsonArray()) }) }
    var doc by docState
    var state by remember { mutableStateOf("") }
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val deletingState = remember { mutableStateOf<JsonObject?>(null) }
    var deleting by deletingState
    val labelState = remember { mutableStateOf("") }
    var label by labelState

    suspend fun reload() = reloadPlanner134(service, auth, plansState, docState)

    // Runs one action at a time; while it runs the busy flag disables the controls.
    fun perform(block: suspend () -> Unit) {
        // The check happens before the launch, so a second tap while an action runs is ignored
        // rather than queued.
        if (busy) return
        busy = true
        scope.launch {
            runCatching { block() }.onFailure { status = it.message.orEmpty() }
            // The flag is cleared after both success and failure, so a failed save does not lock
            // the screen.
            busy = false
        }
    }

    fun saveItems(items: JsonArray) = perform { saveItems(service, auth, items, docState) }

    LaunchedEffect(auth) {
        // prefs must be set before the next line reads the comma-separated recent ids. For
        // example, "3,7,x" becomes [3, 7], and a missing value gives an empty list.
        prefs = context.getSharedPreferences("planner134", Context.MODE_PRIVATE)
        recent = prefs?.getString("recent", null).orEmpty().split(',').mapNotNull { it.toIntOrNull() }
        // A failed reload is only reported, so loading the waters and favourites below still runs.
        runCatching { reload() }.onFailure { status = it.message.orEmpty() }
        // Checks the service's planner version, loads the waters, favourites and this account's
        // recent waters, and makes the planner available.
        loadPlanner134(service, auth, context, controller, times135, watersState, favoritesState, prefsState, recentState, plansState, docState)
        loaded = true
    }
    // Until the controller reports the planner as available, nothing is drawn, including the
    // dialogs.
    if (!controller.available) return
    if (showPlanning) {
        Text(tr("Načrtovanje ribolova"), style = MaterialTheme.typography.titleMedium)
        // A new plan carries only a fresh id, so the editor opens with planDraft134's defaults.
        OutlinedButton({ controller.editPlan = JsonObject().apply { addProperty("id", UUID.randomUUID().toString()) } }, enabled = !busy) {
            Text(tr("Nov načrt"))
        }
        val labels = listOf("Načrtovan", "Aktiven", "Zaključen")
        // allowEmpty lets the filter be cleared, and a blank state shows all plans. A "linked"
        // plan maps to a label that is not among these three, so it shows only when the filter is
        // blank.
        JournalChoice134(state, "Stanje ribolova", labels, allowEmpty = true) {
            state = it
        }
        // Plans from the older journal document are shown unless the table already has the same id.
        val ids = plans.map { str(it, "id") }.toSet()
        val legacyPlans = rows(legacy.getAsJsonObject("document"), "plans").map { it.asJsonObject }
            .filter { str(it, "id") !in ids }
        (plans + legacyPlans).sortedWith(StartsOnComparator())
            .filter { state.isBlank() || planStateLabel134(planState134(it, details)) == state }
            .forEach { p ->
            val s = planState134(p, details)
            Text("${str(p, "starts_on").ifBlank { str(p, "date") }} · ${waters.firstOrNull { it.id.toString() == str(p, "lake_id") }?.name ?: str(p, "water")}", style = MaterialTheme.typography.titleSmall)
            Text("${tr(planStateLabel134(s))} · ${str(p, "starts_at").ifBlank { str(p, "time") }.take(5)}" +
                if (str(p, "ends_at").isBlank()) "" else " → ${str(p, "ends_on")} ${str(p, "ends_at").take(5)}")
            str(p, "note").ifBlank { str(p, "checklist") }.takeIf { it.isNotBlank() }?.let { Text(it) }
            // Only plans that are still "planned" can be edited or started.
            if (s == "planned") TextButton({ controller.editPlan = p }, enabled = !busy) { Text(tr("Uredi")) }
            if (s == "planned") AppButton13(
                { if (str(p, "starts_on").isBlank()) controller.editPlan = p else controller.start(p) },
                enabled = !busy,
            ) { Text(tr("Začni")) }
            TextButton({
                runCatching {
                    // Everything, from parsing the draft to launching the activity, is inside
                    // runCatching. Both a bad date and the lack of a calendar app end in the same
                    // status message.
                    val draft = planDraft134(p, waters)
                    // The draft's local date and time are read in fishingZone and sent as epoch
                    // milliseconds, so the calendar gets the same moment whatever the device's
                    // zone is.
                    val begin = LocalDateTime.parse("${draft.startDate}T${draft.startTime}")
                        .atZone(fishingZone).toInstant().toEpochMilli()
                    val end = LocalDateTime.parse("${draft.endDate}T${draft.endTime}")
                        .atZone(fishingZone).toInstant().toEpochMilli()
                    val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    val title = tr("Ribolov")
                    val water = waters.firstOrNull { it.id == draft.lakeId }?.name ?: str(p, "water")
                    context.startActivity(
                        intent.putExtra("title", "$title · $water")
                            .putExtra("beginTime", begin)
                            .putExtra("endTime", end)
                            .putExtra("description", draft.note)
                    )
                }.onFailure { status = "Koledarja ni mogoče odpreti." }
            }) { Text(tr("V koledar")) }
            // Deleting only marks the target; the confirmation dialog below performs the removal.
            TextButton({ deleting = p }, enabled = !busy) { Text(tr("Izbriši")) }
            }
        Text(tr("Seznam opreme pred odhodom"), style = MaterialTheme.typography.titleMedium)
        rows(doc, "items").forEach { raw ->
            val item = raw.asJsonObject
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = flag(item, "checked"),
                    onCheckedChange = { checked ->
                        saveItems(JsonArray().apply { rows(doc, "items").forEach { value ->
                            val next = value.deepCopy().asJsonObject
                            if (str(next, "id") == str(item, "id")) next.addProperty("checked", checked)
                            add(next)
                        } })
                    },
                    enabled = !busy,
                )
                Text(str(item, "label"), Modifier.weight(1f))
                TextButton(
                    { saveItems(JsonArray().apply { rows(doc, "items").filter { str(it.asJsonObject, "id") != str(item, "id") }.forEach { add(it) } }) },
                    enabled = !busy,
                ) { Text(tr("Odstrani")) }
            }
        }
        exitDecision134(label.isNotBlank(), enabled = !busy)
        OutlinedTextField(
            label, { label = it.take(150) }, Modifier.fillMaxWidth(),
            label = { Text(tr("Nov predmet")) },
            enabled = !busy,
        )
        TextButton(
            {
                val items = JsonArray().apply {
                    rows(doc, "items").forEach { add(it) }
                    // A new item gets its own UUID, the trimmed text and an unchecked box. It is
                    // appended after the existing items.
                    add(JsonObject().apply { addProperty("id", UUID.randomUUID().toString()); addProperty("label", label.trim()); addProperty("checked", false) })
                }
                perform { saveChecklist(service, auth, items, docState, labelState) }
            },
            enabled = !busy && label.isNotBlank(),
        ) { Text(tr("Dodaj")) }
        TextButton(
            { saveItems(JsonArray().apply { rows(doc, "items").forEach { add(it.deepCopy().asJsonObject.apply { addProperty("checked", false) }) } }) },
            enabled = !busy,
        ) { Text(tr("Počisti kljukice")) }
        if (status.isNotBlank()) Text(tr(status))
    }
    controller.editPlan?.let { editPlan ->
        val draft = remember(editPlan) { planDraft134(editPlan, waters) }
        val editState = remember(editPlan) { mutableStateOf(draft) }
        val edit by editState
        val close = confirmExit134(edit != draft, enabled = !busy) { controller.editPlan = null }
        AlertDialog(
            onDismissRequest = { if (!busy) close() },
            confirmButton = { PlanSaveButton(scope, service, auth, editState, watersState, recentState, prefsState, controller, plansState, docState, onChanged, busyState, statusState)() },
            dismissButton = { CancelButton(close, busyState)() },
            title = { Text(tr("Načrt ribolova")) },
            text = { JournalPlanner134Content(editState, watersState, favoritesState, recentState, busyState, statusState)() },
        )
    }
    if (controller.startVisible) {
        val startPlan = controller.startPlan
        // All start-form state is keyed on startPlan, so starting a different plan begins from
        // that plan's water and fresh defaults.
        val selectedState = remember(startPlan) { mutableStateOf(startPlan?.let { str(it, "lake_id") }?.toIntOrNull()) }
        var selected by selectedState
        val modeState = remember(startPlan) { mutableStateOf("day") }
        var mode by modeState
        // The id is created once per startPlan and is kept across recompositions, so repeated taps
        // send the same id.
        val sessionId = remember(startPlan) { UUID.randomUUID().toString() }
        val locationState = remember(startPlan) { mutableStateOf<Pair<Double, Double>?>(null) }
        var location by locationState
        // The start form has no coordinate fields, so the trip takes the captured location.
        val manualLat135 = remember(startPlan) { mutableStateOf("") }
        val manualLon135 = remember(startPlan) { mutableStateOf("") }
        val dateState = remember(startPlan) { mutableStateOf(today122()) }
        var date by dateState
        // The default start is the current time in fishingZone, cut to hours and minutes.
        val timeState = remember(startPlan) { mutableStateOf(LocalTime.now(fishingZone).toString().take(5)) }
        var time by timeState
        var customTime by remember(startPlan) { mutableStateOf(false) }
        val conditionsState = remember(startPlan) { mutableStateOf("") }
        var conditions by conditionsState
        val startNoteState = remember(startPlan) { mutableStateOf("") }
        var startNote by startNoteState
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            // A late fix does not overwrite typed coordinates or a changed day (JournalPlanner134Location).
            if (grants.values.any { it }) scope.launch { requestLocation134(context, statusState, locationState, manualLat135, manualLon135, dateState) }
        }
        LaunchedEffect(startPlan) {
            // Clears a message left from an earlier dialog when a new plan is being started.
            status = ""
        }
        // Only a changed water, night mode or a captured location count as unsaved input. Typed
        // date, time, conditions and note do not trigger the exit confirmation.
        val dirty = selected != startPlan?.let { str(it, "lake_id") }?.toIntOrNull() ||
            mode != "day" || location != null
        val close = confirmExit134(dirty, enabled = !busy) { if (!busy) controller.startVisible = false }
        AlertDialog(
            onDismissRequest = { if (!busy) close() },
            confirmButton = {
                // Starts the trip on the server with the water, period, start time, location,
                // conditions, note and the plan; the request id lets a retry reach the same trip.
                JournalPlanner134StartButton(scope, times135, manualLat135, manualLon135, locationState, service, auth, dateState, timeState, sessionId, startPlan, selectedState, modeState, conditionsState, startNoteState, recentState, prefsState, controller, plansState, docState, onChanged, busyState, statusState)
            },
            dismissButton = { JournalPlanner134CloseButton(close, busyState) },
            title = { Text(tr("Začni ribolov")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlannerWater134(waters, favorites, recent, selected, !busy) { selected = it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Mode holds "day" or "night", and the checkbox switches between them.
                        Checkbox(mode == "night", { mode = if (it) "night" else "day" }, enabled = !busy)
                        Text(tr("Nočni ribolov"))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(customTime, { customTime = it }, enabled = !busy)
                        Text(tr("Drug čas začetka"))
                    }
                    if (customTime) {
                        OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(tr("Datum")) })
                        // The time field keeps at most five characters, matching the "HH:mm" form
                        // used for the default.
                        OutlinedTextField(time, { time = it.take(5) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(tr("Ura")) })
                    }
                    TextButton(
                        { launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                        enabled = !busy,
                    ) { Text(tr(if (location == null) "Zajemi lokacijo" else "Lokacija je shranjena.")) }
                    OutlinedTextField(conditions, { conditions = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(tr("Razmere")) })
                    OutlinedTextField(startNote, { startNote = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(tr("Opomba")) })
                    if (status.isNotBlank()) Text(tr(status))
                }
            },
        )
    }
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                // A legacy plan is removed from the notes document, a planner plan on the server.
                DeletePlanButton(scope, target, service, auth, legacy, plansState, docState, onChanged, busyState, deletingState, statusState)
            },
            dismissButton = { CancelRemoveButton(deletingState) },
            title = { Text(tr("Izbrišem načrt?")) },
            text = { Text(tr("Načrt bo odstranjen.")) },
        )
    }
}
