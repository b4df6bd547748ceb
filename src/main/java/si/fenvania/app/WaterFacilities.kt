/*
 * Loads a water's feature switches, published information and suggestions into three Compose
 * states, then renders them with a suggestion form. The composable keys all its state on
 * waterSourceUrl, so switching water starts again from empty objects. A LaunchedEffect calls
 * loadWaterFacilities, which fills controls, information and proposals in that order and returns
 * early without a bearer. The show_information flag gates the information rows; allow_suggestions
 * together with a non-null bearer gates the form, and the first pending proposal decides whether
 * the form edits or adds. A load error lands in status, which is shown last.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Loads the feature switches, the published information of the water (rd_water_facilities) and the
 * user's own suggestions for it (rd_water_suggestions), all keyed on catalog_url.
 */
internal suspend fun loadWaterFacilities(service: SupabaseApi, auth: String?, catalogUrl: String, controls: MutableState<JsonObject>, information: MutableState<JsonObject>, proposals: MutableState<List<JsonObject>>) {
    // Without a bearer nothing is requested, and all three states keep what they held, which for a
    // fresh water are the empty defaults.
    val bearer = auth ?: return
    // Only the first controls row in id order counts; with no row the switches are read from an
    // empty object.
    controls.value = service.featureRows(bearer, "rd_water_feature_controls", mapOf("order" to "id")).firstOrNull() ?: JsonObject()
    // The information column is used only when it is a JSON object; a missing row, a null or a
    // non-object value all give an empty object, so no rows are shown.
    information.value = service.featureRows(bearer, "rd_water_facilities", mapOf("catalog_url" to "eq.$catalogUrl")).firstOrNull()
        ?.get("information")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    // Every suggestion row for this catalog_url is kept, not only the first; the composable picks
    // the pending one itself.
    proposals.value = service.featureRows(bearer, "rd_water_suggestions", mapOf("catalog_url" to "eq.$catalogUrl"))
}

/**
 * The water's published information, shown while the admins allow it, and a suggestion form for
 * it while suggestions are allowed. A pending suggestion of the user is edited instead of adding a
 * second one.
 */
@Composable
fun WaterFacilities(api: SupabaseApi, bearer: String?, waterSourceUrl: String) {
    val scope = rememberCoroutineScope()
    // Remembered per waterSourceUrl, so a new water resets the switches, data, form and status
    // instead of showing the previous water's values while its load runs.
    val controls = remember(waterSourceUrl) { mutableStateOf(JsonObject()) }
    val information = remember(waterSourceUrl) { mutableStateOf(JsonObject()) }
    val proposals = remember(waterSourceUrl) { mutableStateOf(emptyList<JsonObject>()) }
    val editing = remember(waterSourceUrl) { mutableStateOf(false) }
    val status = remember(waterSourceUrl) { mutableStateOf("") }
    val note = remember(waterSourceUrl) { mutableStateOf("") }
    // The load restarts whenever the service, the bearer or the water changes; for example, a
    // sign-in turns bearer from null into a token.
    LaunchedEffect(api, bearer, waterSourceUrl) {
        try {
            loadWaterFacilities(api, bearer, waterSourceUrl, controls, information, proposals)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a key change or leaving the screen stops the load
            // rather than showing a cancellation message as status.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message; a null message leaves status blank, so nothing
            // is shown.
            status.value = e.message.orEmpty()
        }
    }
    // With several pending rows, only the first in the returned order is edited.
    val pending = proposals.value.firstOrNull { it.str("status") == "pending" }
    Column(Modifier.fillMaxWidth()) {
        if (controls.value.flag("show_information")) {
            // Primitive values are printed through asString, without JSON quotes; objects and
            // arrays are printed as their JSON text.
            information.value.entrySet().forEach { (key, value) ->
                Text("${tr(key)}: ${if (value.isJsonPrimitive) value.asString else value.toString()}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (controls.value.flag("allow_suggestions") && bearer != null) {
            if (editing.value) {
                OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Opombe o vodi")) })
                TextButton(onClick = {
                    scope.launch {
                        // The note becomes the only property of the information sent. pending is
                        // passed even when it is null, together with every state the form reads.
                        submitWaterSuggestion(api, bearer, pending, waterSourceUrl, JsonObject().apply { addProperty("note", note.value) }, editing, controls, information, proposals, status)
                    }
                }) { Text(tr("Pošlji predlog")) }
            } else {
                // Opening the form preloads the pending suggestion's note, or an empty string when
                // there is none, so an edit starts from what was sent.
                TextButton(onClick = {
                    note.value = pending?.getAsJsonObject("information")?.str("note").orEmpty()
                    editing.value = true
                }) { Text(tr(if (pending == null) "Predlagaj podatke o vodi" else "Uredi svoj predlog")) }
            }
        }
        // Load errors and submit results both go through tr, like the fixed labels.
        if (status.value.isNotBlank()) Text(tr(status.value), style = MaterialTheme.typography.bodySmall)
    }
}
