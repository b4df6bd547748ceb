/*
 * Provides two composables for a catch journal: a full-screen editor for one catch and an account
 * section. The editor fills its text and switch state from the given CatchItem and takes the
 * publish flag from the server's share_preview reply. It compares a snapshot of the starting
 * values with the current ones to decide whether closing needs confirmation. Saving turns the
 * trimmed fields into a revise_v1 payload, then calls onSaved or shows the error. The account
 * section loads a loyalty summary whenever auth changes and, for verified users, loads lists into
 * MutableState holders that open dialogs and the share dialog.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.launch

// Full-screen editor for a single catch; closing asks for confirmation while there are unsaved edits.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditCatch1222(
    service: SupabaseApi,
    auth: String,
    c: CatchItem,
    sessions: List<JsonObject>,
    allCatches: List<CatchItem> = emptyList(),
    onClose: () -> Unit,
    onSaved: () -> Unit
) {
    // Reference value for hasChanges. A policy of either "auto-v1221" or "publish" counts as
    // published; any other policy, null included, starts as not published.
    var publishBaseline134 by remember(c.id) { mutableStateOf(c.publication_policy == "auto-v1221" || c.publication_policy == "publish") }
    // Working value behind the publish switch. On save it is written back only as "publish" or
    // "private", so a catch stored with the other published policy comes back as "publish".
    var publish by remember(c.id) { mutableStateOf(c.publication_policy == "auto-v1221" || c.publication_policy == "publish") }
    // Keyed on c.id, like the publish pair, so opening a different catch resets it instead of
    // keeping the previous catch's choice.
    var shareExactLocation by remember(c.id) { mutableStateOf(c.share_exact_location) }
    // The server's published flag becomes both the current value and the baseline for change detection.
    LaunchedEffect(c.id) {
        // A failed preview call is swallowed, which leaves both publish values at what the stored
        // policy gave.
        runCatching {
            service.v1222(auth, "share_preview", mapOf("id" to c.id)).asJsonObject
        }.onSuccess { preview ->
            publish = preview.flag("published")
            // The baseline is set to the same value, so a server value that differs from the local
            // guess does not by itself count as an unsaved edit.
            publishBaseline134 = publish
        }
    }
    var baitText by remember { mutableStateOf(c.bait.orEmpty()) }
    var methodText by remember { mutableStateOf(c.fishing_method.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // caught_at is parsed as an ISO-8601 instant and converted to wall-clock time in fishingZone;
    // that zoned value seeds both the date and time fields and the change snapshot.
    val initialZoned = remember(c.id) {
        Instant.parse(c.caught_at).atZone(fishingZone)
    }
    // The MutableState object itself is kept because EditCatchSpeciesField takes the state, while
    // speciesText delegates to the same holder, so both read and write one value.
    val speciesState = remember { mutableStateOf(c.fish_species.orEmpty()) }
    var speciesText by speciesState
    var weightText by remember { mutableStateOf(c.weight_kg?.toString().orEmpty()) }
    var lengthText by remember { mutableStateOf(c.length_cm?.toString().orEmpty()) }
    var dateText by remember { mutableStateOf(initialZoned.toLocalDate().toString()) }
    // toString() on LocalTime prints seconds only when they are non-zero; take(5) keeps HH:mm in
    // both cases, e.g. 07:30:15 becomes 07:30.
    var timeText by remember {
        mutableStateOf(initialZoned.toLocalTime().toString().take(5))
    }
    var sessionText by remember { mutableStateOf(c.session_id.orEmpty()) }
    // Chooses which field supplies session_id on save: the free-text newDraftSessionText when
    // true, the dropdown's sessionText when false.
    var manualSession by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var newDraftSessionText by remember { mutableStateOf("") }
    // Starting values in the same order as currentEditState. List equality compares position by
    // position, so both lists must list the fields in the same order. The last entry is a Boolean,
    // not a String.
    val editInitialState = remember(c.id) {
        listOf(
            c.fish_species.orEmpty(),
            c.weight_kg?.toString().orEmpty(),
            c.length_cm?.toString().orEmpty(),
            initialZoned.toLocalDate().toString(),
            initialZoned.toLocalTime().toString().take(5),
            c.session_id.orEmpty(),
            c.bait.orEmpty(),
            c.fishing_method.orEmpty(),
            c.share_exact_location
        )
    }
    // Rebuilt on every recomposition. manualSession and newDraftSessionText are not part of this
    // list.
    val currentEditState = listOf(
        speciesText, weightText, lengthText, dateText, timeText, sessionText, baitText, methodText,
        shareExactLocation
    )
    // publish is compared against its own baseline rather than the snapshot because the preview
    // call can move that baseline after the first composition.
    val hasChanges = currentEditState != editInitialState || publish != publishBaseline134
    // The resulting callback is shared by the dialog's dismiss and the Cancel button. The lambda
    // given here calls onClose only while no save is running.
    val requestExit = confirmExit134(
        hasChanges,
        enabled = !saving
    ) {
        if (!saving) onClose()
    }

    // usePlatformDefaultWidth = false lets the Scaffold fill the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = { if (!saving) requestExit() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The inset paddings keep the status bar, navigation bar and on-screen keyboard from
        // covering the top bar and fields.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            topBar = {
                TopAppBar(
                    title = { Text("Uredi ulovk", fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        TextButton(
                            onClick = requestExit,
                            enabled = !saving
                        ) {
                            Text(tr("Prekliči"))
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Drops a launch that starts while an earlier save is still in
                                    // flight.
                                    if (saving) return@launch
                                    error = null
                                    // LocalDateTime.parse needs a two-digit hour and minute, so a
                                    // time typed as 7:30 fails here and shows the error, while
                                    // 07:30 passes.
                                    val caughtAt = runCatching {
                                        // Date and time are joined as yyyy-MM-dd + "T" + HH:mm,
                                        // read as wall-clock time in fishingZone and sent as a UTC
                                        // instant string.
                                        LocalDateTime.parse(dateText.trim() + "T" + timeText.trim())
                                            .atZone(fishingZone)
                                            .toInstant()
                                            .toString()
                                    }.getOrElse {
                                        error = "Datum ali čas ni veljaven."
                                        // Returning before saving is set leaves the form editable
                                        // so the user can correct the date or time.
                                        return@launch
                                    }
                                    // In manual mode the typed text is sent even when it is blank.
                                    val session = if (manualSession) newDraftSessionText.trim() else sessionText.trim()
                                    // Weight and length go out as the trimmed strings, not parsed
                                    // numbers, and cleared fields go out as empty strings.
                                    val payload = mapOf(
                                        "id" to c.id,
                                        "fish_species" to speciesText.trim(),
                                        "weight_kg" to weightText.trim(),
                                        "length_cm" to lengthText.trim(),
                                        "caught_at" to caughtAt,
                                        "session_id" to session,
                                        "bait" to baitText.trim(),
                                        "fishing_method" to methodText.trim(),
                                        "publication_policy" to if (publish) "publish" else "private",
                                        "share_exact_location" to shareExactLocation
                                    )
                                    // While this flag is true, the save and cancel buttons and
                                    // every switch are disabled and dismissing the dialog does
                                    // nothing.
                                    saving = true
                                    val result = runCatching {
                                        service.v1222(auth, "revise_v1", payload)
                                    }
                                    // Reset before branching, so both success and failure make the
                                    // form usable again.
                                    saving = false
                                    if (result.isSuccess) {
                                        onSaved()
                                    } else {
                                        // Shows the exception's own message, falling back to the
                                        // fixed text when the exception has no message.
                                        error = result.exceptionOrNull()?.message ?: "Shranjevanje ni uspelo."
                                    }
                                }
                            },
                            enabled = !saving
                        ) {
                            Text(tr("Shrani"))
                        }
                    }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Cleared at the start of each save attempt, so only the latest failure is shown.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Each field keeps one undo step (FieldUndo134); the switches pass their state as text.
                FieldUndo134(speciesText, "Vrsta", { speciesText = it }) { m, change -> EditCatchSpeciesField(speciesState)(m, change) }
                // The filter keeps digits, commas and dots, turns commas into dots and caps the
                // text at 12 characters; e.g. 1,5kg becomes 1.5. It does not check how many dots
                // remain.
                FieldUndo134(weightText, "Teža (kg)", { weightText = it }) { m, change -> OutlinedTextField(
                    value = weightText,
                    onValueChange = {
                        change(it.filter { char ->
                            char.isDigit() || char == ',' || char == '.'
                        }.replace(',', '.').take(12))
                    },
                    label = { Text(tr("Teža (kg)")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    modifier = m
                ) }
                // Only digits survive, up to four, so typing 12.5 gives 125.
                FieldUndo134(lengthText, "Dolžina (cm)", { lengthText = it }) { m, change -> OutlinedTextField(
                    value = lengthText,
                    onValueChange = { change(it.filter(Char::isDigit).take(4)) },
                    label = { Text(tr("Dolžina (cm)")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    modifier = m
                ) }
                // Capped at 10 characters, the length of yyyy-MM-dd; the format is checked only
                // when saving.
                FieldUndo134(dateText, "Dan", { dateText = it }) { m, change -> OutlinedTextField(
                    value = dateText,
                    onValueChange = { change(it.take(10)) },
                    label = { Text(tr("Dan")) },
                    singleLine = true,
                    modifier = m
                ) }
                // Capped at 5 characters, the length of HH:mm.
                FieldUndo134(timeText, "Čas", { timeText = it }) { m, change -> OutlinedTextField(
                    value = timeText,
                    onValueChange = { change(it.take(5)) },
                    label = { Text(tr("Čas")) },
                    singleLine = true,
                    modifier = m
                ) }
                // Bait is capped at 80 characters.
                FieldUndo134(baitText, "Vab", { baitText = it }) { m, change -> OutlinedTextField(
                    value = baitText,
                    onValueChange = { change(it.take(80)) },
                    label = { Text(tr("Vab")) },
                    singleLine = true,
                    modifier = m
                ) }
                // Unlike bait, the method text has no length cap or filter.
                FieldUndo134(methodText, "Način lova", { methodText = it }) { m, change -> OutlinedTextField(
                    value = methodText,
                    onValueChange = { change(it) },
                    label = { Text(tr("Način lova")) },
                    singleLine = true,
                    modifier = m
                ) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(tr("+ Dodaj novo povezavo/sejo"))
                    Switch(
                        checked = manualSession,
                        onCheckedChange = { manualSession = it },
                        enabled = !saving
                    )
                }
                // Switching modes clears neither text; both stay in state and the save step picks
                // one by manualSession.
                if (manualSession) {
                    FieldUndo134(newDraftSessionText, "Povezava / seja", { newDraftSessionText = it }) { m, change -> OutlinedTextField(
                        value = newDraftSessionText,
                        onValueChange = { change(it) },
                        label = { Text(tr("Povezava / seja")) },
                        singleLine = true,
                        modifier = m
                    ) }
                } else {
                    // Recomputed only when allCatches changes. Null and blank session ids are
                    // removed, duplicates collapse and the sort ignores case, so bay comes before
                    // Cove.
                    val sessionOptions = remember(allCatches) {
                        allCatches
                            .mapNotNull { it.session_id?.takeIf(String::isNotBlank) }
                            .distinct()
                            .sortedBy { it.lowercase() }
                    }
                    var sessionExpanded by remember { mutableStateOf(false) }
                    FieldUndo134(sessionText, "Povezava / seja", { sessionText = it }) { m, change -> Box(modifier = m) {
                        // Read-only with an empty onValueChange, so the value changes only through
                        // a dropdown pick passed to change.
                        OutlinedTextField(
                            value = sessionText,
                            onValueChange = {},
                            label = { Text(tr("Povezava / seja")) },
                            singleLine = true,
                            readOnly = true,
                            trailingIcon = {
                                TextButton(onClick = { sessionExpanded = !sessionExpanded }) {
                                    Text(tr("Izberi"))
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Stays hidden when there are no options, even after the Izberi button
                        // toggles sessionExpanded.
                        DropdownMenu(
                            expanded = sessionExpanded && sessionOptions.isNotEmpty(),
                            onDismissRequest = { sessionExpanded = false }
                        ) {
                            sessionOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        change(option)
                                        sessionExpanded = false
                                    }
                                )
                            }
                        }
                    } }
                }
                // The Boolean passes through FieldUndo134 as the text "true" or "false", and
                // toBoolean() turns it back; any other text would read as false.
                FieldUndo134(publish.toString(), "V javno objavo skupnosti", { publish = it.toBoolean() }) { m, change -> Row(
                    modifier = m,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "V javno objavo skupnosti",
                        modifier = Modifier.weight(1f)
                    )
                    Switch(
                        checked = publish,
                        onCheckedChange = { change(it.toString()) },
                        enabled = !saving
                    )
                } }
                // Same text round trip as the publish switch, for shareExactLocation.
                FieldUndo134(shareExactLocation.toString(), "S skupnostjo deli natančno lokacijo", { shareExactLocation = it.toBoolean() }) { m, change -> Row(
                    modifier = m,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        "S skupnostjo deli natančno lokacijo",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    Switch(
                        checked = shareExactLocation,
                        onCheckedChange = { change(it.toString()) },
                        enabled = !saving
                    )
                } }
            }
        }
    }
}

// Account section: loyalty summary, problem report, catch sharing and the list dialogs.
@Composable
fun AccountTools1222(service: SupabaseApi, auth: String, isProVerified: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showReport by remember { mutableStateOf(false) }
    // Several values are kept as MutableState objects so the load helpers and list composables can
    // write into them; a null list means its dialog is closed.
    val receiptsState = remember { mutableStateOf<List<JsonObject>?>(null) }
    var receiptsJson by receiptsState
    val yearlyState = remember { mutableStateOf<List<JsonObject>?>(null) }
    var yearlyJson by yearlyState
    val summaryState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val summary by summaryState
    // A non-null id opens ShareCatch1222 for that catch; LakeSelectAction receives this holder to
    // set it from a picked row.
    val shareCatchIdState = remember { mutableStateOf<Int?>(null) }
    var shareCatchId by shareCatchIdState
    // Status text written by the load helpers and shown under the buttons.
    val accountStatusState = remember { mutableStateOf("") }
    val accountStatus by accountStatusState
    var ownLoyalty by remember { mutableStateOf<JsonObject?>(null) }

    // Load the user's loyalty summary; failures are ignored.
    LaunchedEffect(auth) {
        runCatching { service.v1222(auth, "loyalty").asJsonObject }
            .onSuccess { ownLoyalty = it }
    }

    ownLoyalty?.let { own ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is read from the loyalty reply under the key "count" and shown after the
            // label.
            Text(tr("Nalo\u017eeni ulovi") + ": " + str(own, "count"))
            if (flag(own, "loyalty")) LoyaltyBadge1222()
        }
    }

    OutlinedButton(onClick = { showReport = true }) {
        Text(tr("Prijavi te\u017eavo"))
    }
    // The dismiss lambda resets showReport, which removes the report composable.
    if (showReport) ReportProblem1222(service, auth, context) { showReport = false }
    shareCatchId?.let { catchId ->
        ShareCatch1222(service, auth, context, catchId) { shareCatchId = null }
    }
    // The two list buttons appear only for verified users.
    if (isProVerified) {
        OutlinedButton(onClick = {
            // The problem reports for admins; a failure with no message clears the status text.
            scope.launch { loadInbox(service, auth, receiptsState, accountStatusState) }
        }) {
            Text(tr("Obra\u010dun za rej"))
        }
        OutlinedButton(onClick = {
            // The ranking and the published catches (50 a page, "Naloži še" for more).
            scope.launch { loadContributors(service, auth, yearlyState, summaryState, accountStatusState) }
        }) {
            Text(tr("Ra\u010duni"))
        }
    }
    Text(tr(accountStatus))
    // Dismissing sets the list to null, which closes the dialog. InboxList receives the same
    // holder.
    receiptsJson?.let { rows ->
        Dialog(onDismissRequest = { receiptsJson = null }) {
            Surface { InboxList(rows, service, auth, receiptsState) }
        }
    }
    yearlyJson?.let { rows ->
        Dialog(onDismissRequest = { yearlyJson = null }) {
            Surface {
                // The height cap of 650 dp keeps a long list scrolling inside the dialog instead
                // of growing past it.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 650.dp).padding(16.dp)) {
                    item { ContributorsHeaderItem(yearlyState).invoke(this) }
                    // Each ranking row shows rank, nickname and count, plus the badge when the
                    // row's loyalty flag is set.
                    items(rows) { row ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(str(row, "rank") + ". " + str(row, "nickname") + " · " + str(row, "count"))
                            if (flag(row, "loyalty")) LoyaltyBadge1222()
                        }
                    }
                    // A picked catch opens its share dialog over this one.
                    items(summary) { row -> TextButton(onClick = LakeSelectAction(row, shareCatchIdState)) { LakeRowLabel(row).invoke(this) } }
                    // LoadMoreItem receives the summary holder and the status holder, so more rows
                    // can be added to the published catches list above.
                    item { LoadMoreItem(scope, service, auth, summaryState, accountStatusState).invoke(this) }
                }
            }
        }
    }
}
