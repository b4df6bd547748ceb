package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Exit choices: both buttons call leave134 with the same state, and the second adds a trailing
 * true.
 */
@Composable
private fun V1Dashboard21(
    logout: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    askExit134: MutableState<Boolean>,
    navigationExit134: MutableState<() -> Unit>,
    draftStore1222: MutableState<CatchDraft1222>,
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
        // askExit134 is reset before leave134 runs, so the prompt state is cleared whatever
        // leave134 then does. Disabled while busy.value is true, so no second call starts from
        // here.
        TextButton(onClick = {
            askExit134.value = false
            leave134(logout, scope, busy, navigationExit134, draftStore1222, lake, newLake, fishSpecies, catchBait134, catchMethod134, publicFishName, weight, length, lat, lon, catchDay122, catchTime122, session122, requestId1221, publicFishId, publishAnonymous, publishPublic, shareExactLocation, confirmed, specimenName, selectedManual, chosen, candidates, weather, photo, context, draftReady1222, draftSaved1222, status)
        }, enabled = !busy.value) { Text("Zapusti") }
        // Same as the first call, including argument order, except for the trailing true; keep
        // both argument lists in step when leave134 changes.
        TextButton(onClick = {
            askExit134.value = false
            leave134(logout, scope, busy, navigationExit134, draftStore1222, lake, newLake, fishSpecies, catchBait134, catchMethod134, publicFishName, weight, length, lat, lon, catchDay122, catchTime122, session122, requestId1221, publicFishId, publishAnonymous, publishPublic, shareExactLocation, confirmed, specimenName, selectedManual, chosen, candidates, weather, photo, context, draftReady1222, draftSaved1222, status, true)
        }, enabled = !busy.value) { Text("Shrani in zapusti") }
    }
}
