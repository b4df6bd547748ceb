/*
 * Builds the form that records one catch and sends it with a photo through saveDashboardCatch. On
 * start, a keyed effect loads the lakes, opens the draft store for the account and reads any
 * waiting draft. With sharedService, the same effect also loads fishing sessions, the confirmation
 * rule and the nickname. Picking a water loads its specimens. leave routes every exit through the
 * keep-as-draft dialog while unsaved input remains. Saving validates all fields, marks the draft
 * complete and disables the save button through draftSaved1222. A catch with a positive id is then
 * also sent through sendCatchWithFeatures.
 */
package si.fenvania.app

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.JsonObject
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The catch form. It opens on lake (when given), on the trip journey (its session) and on the
 * personal specimen specimenId. A draft kept on this device is offered first; leaving asks whether
 * to keep the form as the draft. Saving sends the catch with its photo through api.saveCatch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun V1Dashboard(
    api: Api,
    context: Context,
    token: String,
    lake: Lake?,
    sharedService: SupabaseApi?,
    journey: JsonObject? = null,
    specimenId: Int? = null,
    onClose: () -> Unit
) {
    val auth = "Bearer $token"
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val lakes = remember { mutableStateOf<List<Lake>>(emptyList()) }
    val selectedLake = remember { mutableStateOf(lake) }
    val newLake = remember { mutableStateOf(lake?.name.orEmpty()) }
    val restoredLake = remember { mutableStateOf<Int?>(null) }
    val lakeListOpen = remember { mutableStateOf(false) }
    val fishSpecies = remember { mutableStateOf("") }
    val catchBait134 = remember { mutableStateOf("") }
    val catchMethod134 = remember { mutableStateOf("") }
    val publicFishName = remember { mutableStateOf("") }
    val publicFishId = remember { mutableStateOf("") }
    val weight = remember { mutableStateOf("") }
    val length = remember { mutableStateOf("") }
    // A given trip seeds the coordinates and the catch day. Without a journey the coordinates
    // start empty.
    val lat = remember { mutableStateOf(journey?.str("latitude").orEmpty()) }
    val lon = remember { mutableStateOf(journey?.str("longitude").orEmpty()) }
    val weather = remember { mutableStateOf<ContextData?>(null) }
    // A blank session_date counts as missing and falls back to today122().
    val catchDay122 = remember { mutableStateOf(journey?.str("session_date")?.ifBlank { null } ?: today122()) }
    // The time starts as the current time in fishingZone, formatted as two-digit hour and minute,
    // for example "07:05".
    val catchTime122 = remember { mutableStateOf(LocalTime.now(fishingZone).format(DateTimeFormatter.ofPattern("HH:mm"))) }
    val timeEdited135 = remember { mutableStateOf(false) }
    val catchTimeError134 = remember { mutableStateOf("") }
    val session122 = remember { mutableStateOf(journey) }
    val sessions122 = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val sessionPicker122 = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<Uri?>(null) }
    // One random id per form is sent with the catch fields. The photo progress collector below
    // uses it to show only this form's upload.
    val requestId1221 = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val draftStore1222 = remember { mutableStateOf<CatchDraft1222?>(null) }
    val savedDraft = remember { mutableStateOf<JsonObject?>(null) }
    val draftReady1222 = remember { mutableStateOf(false) }
    val draftSaved1222 = remember { mutableStateOf(false) }
    val candidates = remember { mutableStateOf<List<Candidate>>(emptyList()) }
    val chosen = remember { mutableStateOf<Candidate?>(null) }
    val confirmed = remember { mutableStateOf(false) }
    val manual = remember { mutableStateOf<List<ManualSpecimen>>(emptyList()) }
    val selectedManual = remember { mutableStateOf<ManualSpecimen?>(null) }
    val specimenName = remember { mutableStateOf("") }
    val publishPublic = remember { mutableStateOf(true) }
    val publishAnonymous = remember { mutableStateOf(true) }
    val shareExactLocation = remember { mutableStateOf(false) }
    val canPublishNickname = remember { mutableStateOf(false) }
    // Starts true so links need confirmation until the setting is loaded.
    val requireConfirms = remember { mutableStateOf(true) }
    val validationRequested134 = remember { mutableStateOf(false) }
    val askExit134 = remember { mutableStateOf(false) }
    // Holds the exit chosen by the last call to leave, so the exit dialog can carry it out after
    // the user decides.
    val navigationExit134 = remember { mutableStateOf(onClose) }

    // Keyed on auth, so a new token reloads everything. Errors inside are passed to runGuarded
    // with status and busy.
    LaunchedEffect(auth) {
        runGuarded({
            lakes.value = api.lakes(auth)
            // The draft store is tied to the account from sharedService.identity. Without a shared
            // service it uses the account cached in DiskCache1224.
            draftStore1222.value = CatchDraft1222(context, sharedService?.let { withContext(Dispatchers.IO) { it.identity(auth) } } ?: DiskCache1224.account(context))
            savedDraft.value = withContext(Dispatchers.IO) { draftStore1222.value?.read() }
            // With a draft waiting, the draft is written again only after it was resumed or removed.
            draftReady1222.value = savedDraft.value == null
            if (sharedService != null) {
                sessions122.value = sharedService.fishingSessions(auth)
                // Admins always need confirmations. Other users need them when the config's
                // require_catch_confirmations flag is set.
                requireConfirms.value = sharedService.isAdmin(auth) || flag(sharedService.v1221(auth, "config").asJsonObject, "require_catch_confirmations")
                canPublishNickname.value = sharedService.nickname(auth).isNotBlank()
            }
        }, status, busy)
    }
    // The photo upload's progress for this form's request shows as the status.
    LaunchedEffect(sharedService) { sharedService?.photoUploads134?.collect(PhotoProgressCollector(requestId1221, status)) }
    // Keyed on the selected lake's id. Clearing the lake returns early and keeps the last
    // specimens list. A failed load is ignored.
    LaunchedEffect(selectedLake.value?.id) {
        val id = selectedLake.value?.id ?: return@LaunchedEffect
        runCatching { api.specimens(auth, id) }.onSuccess { rows ->
            manual.value = rows
            // The specimen given by specimenId is preselected only while none is chosen, so a
            // reload for the same lake does not undo the user's pick.
            if (specimenId != null && selectedManual.value == null) selectedManual.value = rows.firstOrNull { it.id == specimenId }
        }
    }

    // Asks before leaving while the form holds an unsaved catch.
    val leave = { exit: () -> Unit ->
        navigationExit134.value = exit
        if (!draftSaved1222.value && (photo.value != null || fishSpecies.value.isNotBlank() || weight.value.isNotBlank())) askExit134.value = true
        else exit()
    }
    RegisterExit134(leave)
    // The top bar's close goes through leave with onClose as the exit.
    val close = { leave(onClose) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text(tr("Nov ulov")) }, actions = { V1DashboardTopBarAction(close) }) }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            V1DashboardJournalSection(savedDraft, scope, busy, lakes, newLake, restoredLake, selectedLake, fishSpecies, catchBait134, catchMethod134, publicFishName, publicFishId, shareExactLocation, publishPublic, publishAnonymous, confirmed, specimenName, selectedManual, chosen, candidates, weight, length, lat, lon, catchDay122, catchTime122, sessions122, session122, weather, draftStore1222, photo, requestId1221, draftReady1222)
            JournalSectionContent(newLake, busy, validationRequested134, selectedLake, lakeListOpen, candidates, chosen, confirmed, lakes)
            // A favourite is picked like a water from the list above: what depends on the water starts again.
            if (sharedService != null) FavoriteWaters1222(sharedService, auth) { selectedLake.value = it; newLake.value = it.name; lakeListOpen.value = false; candidates.value = emptyList(); chosen.value = null; confirmed.value = false }
            V1DashboardJournalSection(busy, sessionPicker122, session122, catchDay122, timeEdited135, catchTimeError134, catchTime122)
            // Input is cut to 80 characters. The species error shows only after a save attempt,
            // while the weight error below shows as soon as the value is invalid.
            OutlinedTextField(fishSpecies.value, { fishSpecies.value = it.take(80) }, Modifier.fillMaxWidth(), label = { Text(tr("Vrsta")) }, isError = validationRequested134.value && !validFishText134(fishSpecies.value))
            OutlinedTextField(weight.value, { weight.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Teža (kg)")) }, isError = !validOptionalMeasure134(weight.value))
            OutlinedTextField(catchBait134.value, { catchBait134.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Vaba (neobvezno)")) })
            OutlinedTextField(catchMethod134.value, { catchMethod134.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Način ribolova (neobvezno)")) })
            // Editing a coordinate clears the loaded weather, so weather fetched for other
            // coordinates is not kept with the new ones.
            OutlinedTextField(lat.value, { lat.value = it; weather.value = null }, Modifier.fillMaxWidth(), label = { Text(tr("Zemljepisna širina")) })
            LatitudeErrorText(lat, validationRequested134)
            OutlinedTextField(lon.value, { lon.value = it; weather.value = null }, Modifier.fillMaxWidth(), label = { Text(tr("Zemljepisna dolžina")) })
            LongitudeErrorText(lon, validationRequested134)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { dashboardLocation(context, api, auth, scope, busy, lat, lon, weather, status) }, enabled = !busy.value) { Text(tr("GPS in vreme")) }
                // Refreshing is offered only when both coordinates pass validCoordinateInput134,
                // the true flag for latitude and false for longitude.
                OutlinedButton(
                    onClick = { task(scope, busy, status, RefreshWeatherAction(api, auth, lat, lon, weather, status)::invoke) },
                    enabled = !busy.value && validCoordinateInput134(lat.value, true) && validCoordinateInput134(lon.value, false)
                ) { Text(tr("Osveži vreme")) }
            }
            weather.value?.let { Text(weatherSummary(it)) }
            V1DashboardJournalContent(context, sharedService, auth, api, scope, busy, draftSaved1222, draftStore1222, photo, requestId1221, candidates, chosen, confirmed, status, validationRequested134, catchDay122, catchTime122, lat, lon, weather, selectedLake, publicFishName, fishSpecies, manual, selectedManual, publicFishId, requireConfirms, specimenName)
            JournalSection(publicFishName, length, publishPublic, shareExactLocation, canPublishNickname, publishAnonymous, publicFishId)
            if (status.value.isNotBlank()) Text(tr(status.value))
            TextButton(
                onClick = {
                    validationRequested134.value = true
                    val caughtAt = runCatching { catchInstant122(catchDay122.value, catchTime122.value, null, null) }.getOrNull()
                    catchTimeError134.value = if (caughtAt == null) "Vnesi veljaven datum in čas ulova." else ""
                    val linked = chosen.value != null || selectedManual.value != null || publicFishId.value.isNotBlank()
                    val lakeNow = selectedLake.value
                    val photoNow = photo.value
                    if (lakeNow == null || photoNow == null || caughtAt == null || !validFishText134(fishSpecies.value) ||
                        !validOptionalMeasure134(weight.value) || !validOptionalMeasure134(length.value) ||
                        !validCoordinateInput134(lat.value, true) || !validCoordinateInput134(lon.value, false) ||
                        (linked && requireConfirms.value && !confirmed.value)
                    ) {
                        status.value = "Preveri označena polja."
                        return@TextButton
                    }
                    val fields = dashboardCatchFields(
                        lakeNow, caughtAt, fishSpecies.value, weight.value, length.value, catchBait134.value, catchMethod134.value,
                        lat.value, lon.value, session122.value, weather.value, selectedManual.value, chosen.value, publicFishName.value,
                        publicFishId.value, confirmed.value, publishPublic.value, publishAnonymous.value, shareExactLocation.value, requestId1221.value
                    )
                    task(scope, busy, status) {
                        // photoNow and the fields are read before the task starts, so edits made
                        // while it runs do not change what is sent.
                        val saved = saveDashboardCatch(api, auth, context, photoNow, fields)
                        // Marking the draft complete and setting draftSaved1222 happen only after
                        // saveDashboardCatch returns. This disables the save button and stops
                        // leave from asking.
                        withContext(Dispatchers.IO) { draftStore1222.value?.complete() }
                        draftSaved1222.value = true
                        // A queued value of 1 means the catch was kept on the device. The message
                        // then says it will be sent once online.
                        status.value = if (saved["queued"] == 1) "Ulov je shranjen na napravi in bo poslan ob povezavi." else "Ulov je shranjen."
                        // The follow-up send runs only with a shared service and a positive id. A
                        // missing id counts as 0, so it is skipped.
                        if (sharedService != null && (saved["id"] ?: 0) > 0) sendCatchWithFeatures(sharedService, auth, saved, context, photoNow)
                    }
                },
                enabled = !busy.value && !draftSaved1222.value,
                modifier = Modifier.testTag("dashboard-save")
            ) { Text(tr("Shrani ulov")) }
        }
    }

    // The session picker reuses the form's states, so choosing a session there can change the
    // lake, coordinates, weather, day and time.
    if (sessionPicker122.value) {
        AlertDialog(
            onDismissRequest = { sessionPicker122.value = false },
            confirmButton = { TextButton({ sessionPicker122.value = false }) { Text(tr("Zapri")) } },
            text = { V1Dashboard15(session122, sessionPicker122, sessions122, selectedLake, lakes, newLake, lat, lon, weather, catchDay122, catchTime122) }
        )
    }
    // The exit dialog gets the exit stored by leave and every form state, so it can store the form
    // as a draft before leaving.
    if (askExit134.value) {
        AlertDialog(
            onDismissRequest = { askExit134.value = false },
            title = { Text(tr("Izhod iz obrazca")) },
            text = {
                V1Dashboard21(onClose, scope, context, busy, askExit134, navigationExit134, draftStore1222, selectedLake, newLake, fishSpecies, catchBait134, catchMethod134, publicFishName, weight, length, lat, lon, catchDay122, catchTime122, session122, requestId1221, publicFishId, publishAnonymous, publishPublic, shareExactLocation, confirmed, specimenName, selectedManual, chosen, candidates, weather, photo, draftReady1222, draftSaved1222, status)
            },
            confirmButton = { TextButton({ askExit134.value = false }) { Text(tr("Nadaljuj urejanje")) } }
        )
    }
}

/**
 * Takes the current fix into the coordinates, then loads its weather.
 */
@SuppressLint("MissingPermission")
private fun dashboardLocation(
    context: Context,
    api: Api,
    auth: String,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    weather: MutableState<ContextData?>,
    status: MutableState<String>
) {
    // getCurrentLocation reports through listeners. A null location and a failed request both
    // leave the coordinates untouched and show the same message.
    try {
        LocationServices.getFusedLocationProviderClient(context).getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location == null) status.value = "GPS ni dosegljiv. Koordinate lahko vneseš ročno."
                else {
                    // The fix's coordinates overwrite whatever was typed, as plain Double text.
                    lat.value = location.latitude.toString()
                    lon.value = location.longitude.toString()
                    // Weather is loaded for the fix only after both fields have been set.
                    task(scope, busy, status) { loadGpsWeather(api, auth, location, weather, status) }
                }
            }
            .addOnFailureListener { status.value = "GPS ni dosegljiv. Koordinate lahko vneseš ročno." }
    } catch (e: SecurityException) {
        // A SecurityException thrown while requesting the location, such as one caused by a
        // missing location permission, only sets this message.
        status.value = "Lokacija ni dovoljena."
    }
}
