/*
 * Moves the map camera to the selected water while a focus request is pending. It fits the
 * geometry's camera bounds with density-scaled padding, or falls back to a fixed zoom centred on
 * the point.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

internal class FocusSelectedWater(private val focusWater: MutableState<String?>, private val selected: MutableState<MapWater?>, private val view: RetainedMapView, private val context: Context) {
    suspend operator fun invoke() {
        // The water is captured here so the posted block can tell whether the selection changed in
        // between.
        if (focusWater.value == null) return; val water = selected.value ?: return
        view.post {
            // Posted work runs later, so a selection replaced meanwhile is skipped rather than
            // focused.
            if (selected.value?.id != water.id) return@post
            // Per the argument order below, values is read as south, west, north, east.
            val values = water.geometry134?.cameraBounds(water.lat, water.lon)
            // BoundingBox takes north, east, south, west
            if (values != null) view.zoomToBoundingBox(BoundingBox(values[2], values[3], values[0], values[1]), true, (40f * context.resources.displayMetrics.density).toInt(), 15.0, null)
            else if (water.lat.isFinite() && water.lon.isFinite()) { view.controller.setZoom(14.0); view.controller.animateTo(GeoPoint(water.lat, water.lon)) }
        }
    }
}
