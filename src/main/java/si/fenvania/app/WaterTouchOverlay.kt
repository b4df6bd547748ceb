/*
 * Selects the water whose marker lies nearest the tap within a tap radius; a miss returns false so
 * other overlays can take the tap.
 */
package si.fenvania.app

import android.graphics.Point
import android.view.MotionEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Selects the nearest water marker within a zoom-dependent radius of the tap.
 */
class WaterTouchOverlay(
    private val waters: List<MapWater>,
    private val select: (MapWater) -> Unit,
) : Overlay() {
    override fun onSingleTapConfirmed(event: MotionEvent, map: MapView): Boolean {
        val density = map.resources.displayMetrics.density
        // 28 dp from zoom 10 up, 14 dp below.
        val radius = (if (map.zoomLevelDouble >= 10) 28 else 14) * density
        // One Point is reused by each projection and is read immediately.
        val point = Point()
        val hit = waters.asSequence()
            .filter { it.lat.isFinite() && it.lon.isFinite() }
            .map {
                map.projection.toPixels(GeoPoint(it.lat, it.lon), point)
                // Squared distances are compared with radius squared, so no square root is needed.
                it to ((event.x - point.x) * (event.x - point.x) + (event.y - point.y) * (event.y - point.y))
            }
            .filter { it.second <= radius * radius }
            .minByOrNull { it.second }
            ?.first
            ?: return false
        select(hit)
        return true
    }

}
