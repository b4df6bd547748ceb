/*
 * Offers two exit buttons for the catch form, and both call leave134. leave134 copies every form
 * field into a JSON snapshot, hands the snapshot to leaveDraft on the IO dispatcher, and then runs
 * the pending navigation exit. The plain exit leaves saveFirst false, while the "Shrani in
 * zapusti" button passes true. Both buttons first clear askExit134 and are disabled while busy is
 * true. The snapshot is built on the calling thread before the background task starts, so it holds
 * the field values from the moment of the tap.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun V1Dashboard21(
    logout: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    askExit134: MutableState<Boolean>,
    navigationExit134: MutableState<() -> Unit>,
    draftStore1222: MutableState<CatchDraft1222?>,
    lake: MutableState<Lake?>,
    newLake: MutableState<String>,
    fishSpecies: MutableState<String>,
    catchBait134: MutableState<String>,
    catchMethod134: MutableState<String>,
    publicFishName: MutableState<String>,
    weight: MutableState<String>,
    length: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    catchDay122: MutableState<String>,
    catchTime122: MutableState<String>,
    session122: MutableState<JsonObject?>,
    requestId1221: MutableState<String>,
    publicFishId: MutableState<String>,
    publishAnonymous: MutableState<Boolean>,
    publishPublic: MutableState<Boolean>,
    shareExactLocation: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    specimenName: MutableState<String>,
    selectedManual: MutableState<ManualSpecimen?>,
    chosen: MutableState<Candidate?>,
    candidates: MutableState<List<Candidate>>,
    weather: MutableState<ContextData?>,
    photo: MutableState<Uri?>,
    draftReady1222: MutableState<Boolean>,
    draftSaved1222: MutableState<Boolean>,
    status: MutableState<String>
) {
    Column {
        // askExit134 is cleared first, before leave134 launches any background work. This button
        // relies on saveFirst's default of false.
        TextButton(onClick = {
            askExit134.value = false
            leave134(logout, scope, busy, navigationExit134, draftStore1222, lake, newLake, fishSpecies, catchBait134, catchMethod134, publicFishName, weight, length, lat, lon, catchDay122, catchTime122, session122, requestId1221, publicFishId, publishAnonymous, publishPublic, shareExactLocation, confirmed, specimenName, selectedManual, chosen, candidates, weather, photo, context, draftReady1222, draftSaved1222, status)
        }, enabled = !busy.value) { Text(tr("Zapusti")) }
        // This button differs from the one above only in the trailing true, which becomes
        // saveFirst.
        TextButton(onClick = {
            askExit134.value = false
            leave134(logout, scope, busy, navigationExit134, draftStore1222, lake, newLake, fishSpecies, catchBait134, catchMethod134, publicFishName, weight, length, lat, lon, catchDay122, catchTime122, session122, requestId1221, publicFishId, publishAnonymous, publishPublic, shareExactLocation, confirmed, specimenName, selectedManual, chosen, candidates, weather, photo, context, draftReady1222, draftSaved1222, status, true)
        }, enabled = !busy.value) { Text(tr("Shrani in zapusti")) }
    }
}

/**
 * Leaves the catch form. Without saveFirst the local draft is discarded; with it the form is kept
 * as the draft (when a draft may be written and the catch is not saved yet). Then the pending exit
 * runs, and the pending exit falls back to logout.
 */
internal fun leave134(
    logout: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    navigationExit134: MutableState<() -> Unit>,
    draftStore1222: MutableState<CatchDraft1222?>,
    lake: MutableState<Lake?>,
    newLake: MutableState<String>,
    fishSpecies: MutableState<String>,
    catchBait134: MutableState<String>,
    catchMethod134: MutableState<String>,
    publicFishName: MutableState<String>,
    weight: MutableState<String>,
    length: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    catchDay122: MutableState<String>,
    catchTime122: MutableState<String>,
    session122: MutableState<JsonObject?>,
    requestId1221: MutableState<String>,
    publicFishId: MutableState<String>,
    publishAnonymous: MutableState<Boolean>,
    publishPublic: MutableState<Boolean>,
    shareExactLocation: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    specimenName: MutableState<String>,
    selectedManual: MutableState<ManualSpecimen?>,
    chosen: MutableState<Candidate?>,
    candidates: MutableState<List<Candidate>>,
    weather: MutableState<ContextData?>,
    photo: MutableState<Uri?>,
    context: Context,
    draftReady1222: MutableState<Boolean>,
    draftSaved1222: MutableState<Boolean>,
    status: MutableState<String>,
    saveFirst: Boolean = false
) {
    // The store is read once. If it is null, version is null too, and both are passed to
    // leaveDraft unchanged.
    val store = draftStore1222.value
    // The keys are the ones V1DashboardJournalSection restores from.
    val gson = Gson()
    // Keys from optional state are added only when that state is set, so they are missing rather
    // than null. Nullable objects go through Gson.toJsonTree, which turns null into JsonNull, so
    // those keys are always present.
    val snapshot = JsonObject().apply {
        addProperty("water", newLake.value)
        // A lake whose id is 5 is stored as the string "5". With no lake selected, "lake_id" is
        // left out.
        lake.value?.let { addProperty("lake_id", it.id.toString()) }
        addProperty("species", fishSpecies.value)
        addProperty("bait", catchBait134.value)
        addProperty("fishing_method", catchMethod134.value)
        addProperty("name", publicFishName.value)
        addProperty("public_fish_id", publicFishId.value)
        addProperty("share_exact_location", shareExactLocation.value)
        addProperty("publish_public", publishPublic.value)
        addProperty("publish_anonymous", publishAnonymous.value)
        addProperty("confirmed", confirmed.value)
        addProperty("specimen_name", specimenName.value)
        // When no manual specimen or candidate is chosen, "selected_manual" and "chosen" hold JSON
        // null. An empty candidate list becomes an empty array.
        add("selected_manual", gson.toJsonTree(selectedManual.value))
        add("chosen", gson.toJsonTree(chosen.value))
        add("candidates", gson.toJsonTree(candidates.value))
        addProperty("weight", weight.value)
        addProperty("length", length.value)
        addProperty("latitude", lat.value)
        addProperty("longitude", lon.value)
        addProperty("date", catchDay122.value)
        addProperty("time", catchTime122.value)
        // "session_id" is written only while a session is active, and it copies that session's
        // "id" as a string.
        session122.value?.let { addProperty("session_id", it.str("id")) }
        add("weather", gson.toJsonTree(weather.value))
        addProperty("request_id", requestId1221.value)
    }
    // Taken now, so this save is not dropped as older than one reserved before it.
    val version = store?.reserveVersion()
    // The work after this point runs later, inside the coroutine that task starts from scope.
    task(scope, busy, status) {
        withContext(Dispatchers.IO) {
            // The first argument is the inverse of saveFirst, so the plain exit passes true and
            // the save-and-leave button passes false. Unlike the snapshot fields, photo.value is
            // read when this block runs, not when the button was tapped.
            leaveDraft(!saveFirst, store, snapshot, photo.value, context, version, draftReady1222, draftSaved1222)
        }
        // The pending exit is read only after leaveDraft has returned, so navigation happens after
        // the draft step.
        val exit = navigationExit134.value
        // The pending exit is reset to logout before it runs. A later leave with no new exit set
        // will therefore log out, and a new exit that exit() sets is not overwritten.
        navigationExit134.value = logout
        exit()
    }
}
