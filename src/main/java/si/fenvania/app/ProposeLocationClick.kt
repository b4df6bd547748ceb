/*
 * Stores a typed coordinate pair as the confirmed shared location of a catalog water when the save
 * button is clicked. Inside task it parses the text, sends propose_location with confirm set to
 * true, reloads the locations list, drops the draft and sets a success status.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope

internal class ProposeLocationClick(
    private val coords: String,
    private val service: SupabaseApi,
    private val auth: String,
    private val water: Lake,
    private val coordinateDrafts: SnapshotStateMap<String, String>,
    private val coordinateKey: String,
    private val locationRows: MutableState<JsonArray>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        task(scope, busy, status) {
            // The text is parsed here, so parse failures surface through task before anything is
            // sent.
            val (lat, lng) = parseCoordinates(coords)
            service.v12(
                auth,
                "propose_location",
                mapOf(
                    "catalog_url" to water.catalog_url,
                    "latitude" to lat,
                    "longitude" to lng,
                    "confirm" to true,
                ),
            )
            // Reload the shared locations after the proposal was stored
            locationRows.value = service.v12(auth, "locations").asJsonArray
            // The draft is removed only after both calls succeed, so any failure above keeps the
            // typed text for another attempt.
            coordinateDrafts.remove(coordinateKey)
            status.value = "Lokacija je shranjena za vse uporabnike."
        }
    }
}
