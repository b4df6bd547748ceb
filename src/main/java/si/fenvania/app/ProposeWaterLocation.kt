/*
 * Sends the selected water's coordinates and source URL as a location proposal. When onAdmin is
 * set, it also asks for confirmation. It then stores the updated water as the selection, puts it
 * back into the list and sets a status message. Any exception becomes the status text, and
 * selection and list stay unchanged.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun proposeWaterLocation(
    api: SupabaseApi?, tok: String, voda: MapWater, onAdmin: (() -> Unit)?,
    izbraniVodni: MutableState<MapWater?>, vode: MutableState<List<MapWater>>,
    stanje: MutableState<String>
) {
    try {
        var predlog: JsonObject? = null
        // Without api, predlog stays null, so the water is stored unconfirmed with the "sent"
        // message.
        if (api != null) {
            predlog = api.v12(
                "Bearer $tok",
                "propose_location",
                mapOf(
                    "catalog_url" to voda.sourceUrl,
                    "latitude" to voda.lat, "longitude" to voda.lon,
                    "confirm" to (onAdmin != null)
                )
            )?.asJsonObject
        }
        // confirmed is true only when a reply object came back and flag reports "confirmed" for
        // it.
        val urejena = voda.copy(confirmed = predlog != null && flag(predlog, "confirmed"))
        izbraniVodni.value = urejena
        // The entry with the same id is removed and the updated copy is appended at the end.
        vode.value = vode.value.filterNot { it.id == voda.id } + urejena
        stanje.value = if (urejena.confirmed) "Lokacija je trajno potrjena za vse." else "Predlog je poslan administratorju."
    } catch (ex: Exception) { stanje.value = ex.message ?: "" }
}
