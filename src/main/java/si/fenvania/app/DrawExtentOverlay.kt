/*
 * Redraws the outline of the selected water. It empties the folder overlay, adds one green
 * polyline for each path in the selection's geometry, then asks the map to redraw.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Color
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Polyline

internal class DrawExtentOverlay(private val extentOverlay134: FolderOverlay, private val map: RetainedMapView, private val selected: MutableState<MapWater?>, private val context: Context) {
    suspend operator fun invoke() {
        // Clearing first means a call with no selection leaves the folder empty, so the previous
        // outline disappears.
        extentOverlay134.items.clear()
        selected.value?.geometry134?.paths.orEmpty().forEach { raw ->
            extentOverlay134.add(Polyline(map).apply { setPoints(raw.map { GeoPoint(it.first, it.second) }); outlinePaint.color = Color.rgb(82, 118, 83); outlinePaint.strokeWidth = 3f * context.resources.displayMetrics.density; setOnClickListener { _, _, _ -> false } })
        }
        // Invalidate so the changed overlay shows without waiting for another map event.
        map.invalidate()
    }
}
