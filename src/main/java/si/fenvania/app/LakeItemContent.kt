package si.fenvania.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

private class LakeItemContent(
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
        // Throws if the item at this index is not a Lake.
        val water = items[index] as Lake
        val coordinates = savedLocations[water.catalog_url]
        // Waters without a catalog URL still get a distinct draft key, for example id 7 gives
        // "water:7".
        val coordinateKey = water.catalog_url ?: "water:${water.id}"
        // An unsaved draft wins over the stored location; with neither, the text is empty.
        val coordinateText = coordinateDrafts[coordinateKey] ?: coordinates?.let {
            "${it.str("latitude")},${it.str("longitude")}"
        }.orEmpty()
        // True when the entered coordinates parse but fail validation; unparsable text counts as no issues
        val coordinateHasIssues = runCatching {
            val (lat, lng) = parseCoordinates(coordinateText)
            validateWaterCoordinates134(
                lat = lat,
                lng = lng,
                expectedArea = CatalogExpectedArea134,
            ).issues.isNotEmpty()
        }.getOrNull() ?: false
        // Keyed on the text, so edit mode resets to off whenever the shown coordinates change.
        val editingCoordinates = remember(coordinateText) { mutableStateOf(false) }
        Card(Modifier.fillMaxWidth()) {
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
