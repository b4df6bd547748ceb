/*
 * Handles a notification that links to a catalog water. It parses the payload as JSON and finds
 * the catalog entry whose sourceUrl equals catalog_url. The match is converted to the configured
 * coordinate set and selected through the exit coordinator. If nothing matches, a status message
 * is set instead.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal suspend fun MapHomeWaterLinkEffect(
    notificationWater: Pair<String, Long>?,
    settings: RuntimeSettings,
    exits134: ExitCoordinator134,
    catalog: MutableState<List<Pair<MapWater, String>>>,
    handledWaterLink134: MutableState<Long?>,
    status: MutableState<String>,
    selectedCallback: State<(MapWater) -> Unit>,
) {
    // A null pair or malformed JSON gives null, so the kind check below fails quietly.
    val notification = notificationWater?.first?.let { runCatching { JSONObject(it) }.getOrNull() }
    // While the catalog is empty, nothing is recorded, so a later run after the catalog loads can
    // still handle the payload.
    if (notification?.optString("kind") == "water_link134" && catalog.value.isNotEmpty()) {
        val payloadId = notificationWater?.second
        // The recorded id makes each payload run once. If both values are null, nothing happens.
        if (handledWaterLink134.value != payloadId) {
            handledWaterLink134.value = payloadId
            val selected = catalog.value
                .firstOrNull { it.first.sourceUrl == notification.optString("catalog_url") }
                ?.first
                ?.let { it.coordinates13(settings.coordinate_set) }
            if (selected != null) {
                exits134.request { selectedCallback.value(selected) }
            } else {
                status.value = "Vode s te povezave ni v katalogu."
            }
        }
    }
}
