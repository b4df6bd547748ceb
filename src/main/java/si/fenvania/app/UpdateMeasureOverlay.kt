/*
 * Shows the measured points on the polyline while measuring is on and clears them otherwise.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

internal fun updateMeasureOverlay(
    measureOverlay: Polyline,
    map: RetainedMapView,
    measuring: MutableState<Boolean>,
    measurePoints: MutableState<List<GeoPoint>>
) {
    measureOverlay.setPoints(
        if (measuring.value) measurePoints.value else emptyList()
    )
    // This asks for a redraw so the changed polyline appears without waiting for another map
    // event.
    map.invalidate()
}
