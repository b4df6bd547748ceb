/*
 * Parses the notification's JSON payload and picks, among catalog waters with the notified name,
 * the one nearest the notified coordinates. It then selects that water, turns fullscreen on and
 * centres the map on it. Bad JSON or no matching name returns without changing any state.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

internal fun selectWaterFromNotification(
    notificationWater: Pair<String, Long>?,
    settings: RuntimeSettings,
    map: RetainedMapView,
    catalog: MutableState<List<Pair<MapWater, String>>>,
    selected: MutableState<MapWater?>,
    fullscreen: MutableState<Boolean>,
) {
    val target = notificationWater?.first
        ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
    val name = target.optString("name") ?: return
    // optDouble gives NaN when the key is missing.
    val lat = target.optDouble("lat")
    val lon = target.optDouble("lon")
    // Several waters may share a name; take the one nearest the notified position.
    val water = catalog.value
        .filter { (item, _) -> item.name == name }
        .minByOrNull { (item, _) -> WaterGeofences1224.distance(lat, lon, item.lat, item.lon) }
        ?.first
        ?.coordinates13(settings.coordinate_set) ?: return
    selected.value = water
    fullscreen.value = true
    // A non-finite latitude skips only the map move; the selection and fullscreen are already set.
    if (water.lat.isFinite()) {
        map.controller.setZoom(14.0)
        map.controller.setCenter(GeoPoint(water.lat, water.lon))
    }
}
