/*
 * Shows a fixed notice and, only while savedDraftState holds a draft object, two buttons that act
 * on it. The first copies the draft's fields into the caller's form states, resolving the lake and
 * the session by id against the already loaded lists. The second clears the draft store on the IO
 * dispatcher. Both end by setting savedDraftState to null, which removes the buttons, and by
 * setting draftReadyState to true.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ColumnScope.V1DashboardJournalSection(
    savedDraftState: MutableState<JsonObject?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    lakesState: MutableState<List<Lake>>,
    newLakeState: MutableState<String>,
    restoredLakeState: MutableState<Int?>,
    lakeState: MutableState<Lake?>,
    fishSpeciesState: MutableState<String>,
    catchBaitState: MutableState<String>,
    catchMethodState: MutableState<String>,
    publicFishNameState: MutableState<String>,
    publicFishIdState: MutableState<String>,
    shareExactLocationState: MutableState<Boolean>,
    publishPublicState: MutableState<Boolean>,
    publishAnonymousState: MutableState<Boolean>,
    confirmedState: MutableState<Boolean>,
    specimenNameState: MutableState<String>,
    selectedManualState: MutableState<ManualSpecimen?>,
    chosenState: MutableState<Candidate?>,
    candidatesState: MutableState<List<Candidate>>,
    weightState: MutableState<String>,
    lengthState: MutableState<String>,
    latState: MutableState<String>,
    lonState: MutableState<String>,
    catchDayState: MutableState<String>,
    catchTimeState: MutableState<String>,
    sessionsState: MutableState<List<JsonObject>>,
    sessionState: MutableState<JsonObject?>,
    weatherState: MutableState<ContextData?>,
    draftStoreState: MutableState<CatchDraft1222?>,
    photoState: MutableState<Uri?>,
    requestIdState: MutableState<String>,
    draftReadyState: MutableState<Boolean>,
) {
    Text(tr("Osnutek na tej napravi ni shranjen ulov ali javna objava. Ne vsebuje gesla."))
    // With no saved draft, only the notice text renders.
    savedDraftState.value?.let {
        // Restores all form fields from the saved draft
        AppButton13(onClick = remember(it) {
            {
                // The click lambda is remembered per draft object, so a different draft gets a
                // fresh callback that captures it.
                val d = it
                newLakeState.value = d.str("water")
                // The lake is matched by comparing each id's string form with the stored
                // "lake_id", so a lake with id 7 matches "7"; the button is enabled only once
                // lakes are loaded, since this lookup needs them.
                val lake = lakesState.value.firstOrNull { item -> item.id.toString() == d.str("lake_id") }
                // When no lake matches, restoredLakeState becomes -1 and lakeState becomes null.
                restoredLakeState.value = lake?.id ?: -1
                lakeState.value = lake
                fishSpeciesState.value = d.str("species")
                catchBaitState.value = d.str("bait")
                catchMethodState.value = d.str("fishing_method")
                publicFishNameState.value = d.str("name")
                publicFishIdState.value = d.str("public_fish_id")
                shareExactLocationState.value = d.flag("share_exact_location")
                // The publish flags default to true when the key is absent, unlike
                // share_exact_location and confirmed, which always go through flag.
                publishPublicState.value = if (d.has("publish_public")) d.flag("publish_public") else true
                publishAnonymousState.value = if (d.has("publish_anonymous")) d.flag("publish_anonymous") else true
                confirmedState.value = d.flag("confirmed")
                specimenNameState.value = d.str("specimen_name")
                // An absent or JSON-null entry leaves the selection null; otherwise Gson maps the
                // object onto ManualSpecimen.
                selectedManualState.value = d.get("selected_manual")?.takeUnless { element -> element.isJsonNull }?.let { value -> Gson().fromJson(value, ManualSpecimen::class.java) }
                chosenState.value = d.get("chosen")?.takeUnless { element -> element.isJsonNull }?.let { value -> Gson().fromJson(value, Candidate::class.java) }
                // Any non-array value, or no value, yields an empty candidate list.
                candidatesState.value = d.get("candidates")?.takeIf { element -> element.isJsonArray }?.let { value -> Gson().fromJson(value, Array<Candidate>::class.java).toList() } ?: emptyList()
                weightState.value = d.str("weight")
                lengthState.value = d.str("length")
                latState.value = d.str("latitude")
                lonState.value = d.str("longitude")
                catchDayState.value = d.str("date")
                catchTimeState.value = d.str("time")
                // The session is looked up among the loaded sessions by its "id"; if none matches,
                // the selection becomes null.
                sessionState.value = sessionsState.value.firstOrNull { session -> session.str("id") == d.str("session_id") }
                weatherState.value = d.get("weather")?.takeUnless { element -> element.isJsonNull }?.let { value -> Gson().fromJson(value, ContextData::class.java) }
                // The photo comes from the draft store rather than from the JSON.
                photoState.value = draftStoreState.value?.photo()
                // A blank stored request id is replaced with a new random UUID.
                requestIdState.value = d.str("request_id").ifBlank { UUID.randomUUID().toString() }
                // Clearing the draft here hides this section once the form is filled.
                savedDraftState.value = null
                draftReadyState.value = true
            }
        }, enabled = !busyState.value && lakesState.value.isNotEmpty()) {
            Text(tr("Nadaljuj osnutek"))
        }
        TextButton(onClick = remember<() -> Unit>(scope) {
            {
                scope.launch {
                    // The store is cleared off the main thread; the state updates below run only
                    // after the clear returns.
                    withContext(Dispatchers.IO) {
                        draftStoreState.value?.clear()
                    }
                    // Setting draftReadyState to true after discarding mirrors the restore path,
                    // so both choices end in the same state.
                    savedDraftState.value = null
                    draftReadyState.value = true
                }
            }
        }) {
            Text(tr("Odstrani osnutek"))
        }
    }
}
