/*
 * Renders one lake row of a lazy list as a card with its name, its saved shared location or an
 * edited draft, and a warning when the coordinates fall outside the expected area. LakeItemContent
 * resolves the row's state from the saved locations, the draft map, validation and an edit flag,
 * then hands it to LakeCardContent, which draws it and wires the edit and save buttons. Drafts
 * live in the shared SnapshotStateMap, so typed text survives recomposition until a successful
 * save removes it. Saving is disabled while busy is true.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Index-based composable item body; every index it is called with must hold a Lake in items.
 */
internal class LakeItemContent(
    private val items: List<Any?>,
    private val savedLocations: Map<String, JsonObject?>,
    private val coordinateDrafts: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val service: SupabaseApi,
    private val auth: String,
    private val busy: MutableState<Boolean>,
    private val locationRows: MutableState<JsonArray>,
    private val status: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A non-Lake item at this index throws ClassCastException here.
        val water = items[index] as Lake
        // Saved locations are looked up by the water's catalog URL.
        val coordinates = savedLocations[water.catalog_url]
        // Without a catalog URL the draft key falls back to the id, so id 7 gives "water:7" and
        // drafts of different uncatalogued waters do not collide.
        val coordinateKey = water.catalog_url ?: "water:${water.id}"
        // A draft takes precedence even when it is empty, so clearing the field does not bring
        // back the saved point. Otherwise a saved latitude 46.05 and longitude 14.50 show as
        // "46.05,14.50", and with neither the text is empty.
        val coordinateText = coordinateDrafts[coordinateKey] ?: coordinates?.let {
            "${it.str("latitude")},${it.str("longitude")}"
        }.orEmpty()
        // True when the entered coordinates parse but fail validation; unparsable text counts as no issues
        val coordinateHasIssues = runCatching {
            val (lat, lng) = parseCoordinates(coordinateText)
            // The check always uses the fixed CatalogExpectedArea134, and it keeps only whether
            // any issue exists, not which ones.
            validateWaterCoordinates134(
                lat = lat,
                lon = lng,
                area = CatalogExpectedArea134,
            ).issues.isNotEmpty()
        }.getOrNull() ?: false
        // Keyed on the saved location, so edit mode stays on while typing and ends once a save changes it.
        val editingCoordinates = remember(coordinates) { mutableStateOf(false) }
        Card(Modifier.fillMaxWidth()) {
            // Because invoke's LazyItemScope parameter is also named scope, the CoroutineScope
            // property must be qualified with this@LakeItemContent.
            LakeCardContent(
                water = water,
                coordinates = coordinates,
                coordinateText = coordinateText,
                coordinateKey = coordinateKey,
                coordinateHasIssues = coordinateHasIssues,
                scope = this@LakeItemContent.scope,
                service = service,
                auth = auth,
                busy = busy,
                coordinateDrafts = coordinateDrafts,
                editingCoordinates = editingCoordinates,
                locationRows = locationRows,
                status = status,
            )
        }
    }
}

/**
 * The water with its shared location. Editing keeps the typed text as a draft under coordinateKey;
 * saving sends it as a confirmed location of the catalog water and reloads the shared locations.
 */
@Composable
private fun LakeCardContent(
    water: Lake,
    coordinates: JsonObject?,
    coordinateText: String,
    coordinateKey: String,
    coordinateHasIssues: Boolean,
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    busy: MutableState<Boolean>,
    coordinateDrafts: SnapshotStateMap<String, String>,
    editingCoordinates: MutableState<Boolean>,
    locationRows: MutableState<JsonArray>,
    status: MutableState<String>,
) {
    Column(Modifier.padding(14.dp)) {
        Text(water.name, style = MaterialTheme.typography.titleMedium)
        // Empty text means there is neither a draft nor a saved location, so the placeholder is
        // shown instead.
        Text(coordinateText.ifEmpty { tr("Lokacija še ni shranjena.") }, style = MaterialTheme.typography.bodySmall)
        if (coordinateHasIssues) Text(tr("Koordinate so zunaj pričakovanega območja."), style = MaterialTheme.typography.bodySmall)
        val catalogUrl = water.catalog_url
        // Edit controls need a catalog URL because the proposal is sent under it. Waters without
        // one only show their text.
        if (editingCoordinates.value && catalogUrl != null) {
            // The field is controlled, so its value is always coordinateText, which reflects the
            // draft once one exists.
            OutlinedTextField(coordinateText, CoordinateDraftCallback(coordinateDrafts, coordinateKey), Modifier.fillMaxWidth(), label = { Text(tr("Širina, dolžina")) }, singleLine = true)
            // The handler captures the text from this composition, and the button stays disabled
            // while busy is true.
            TextButton(
                onClick = ProposeLocationClick(coordinateText, service, auth, water, coordinateDrafts, coordinateKey, locationRows, status, scope, busy),
                enabled = !busy.value,
            ) { Text(tr("Shrani")) }
        } else if (catalogUrl != null) {
            // The label asks to add when nothing is saved and to edit otherwise.
            TextButton(onClick = { editingCoordinates.value = true }) { Text(tr(if (coordinates == null) "Dodaj lokacijo" else "Uredi lokacijo")) }
        }
    }
}
