/*
 * Copies the level of each osmdroid zoom event into a Compose double state and ignores scroll
 * events.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableDoubleState
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

internal class MapZoomListener(private val mapZoom: MutableDoubleState) : MapListener {
    override fun onScroll(event: ScrollEvent) = false
    override fun onZoom(event: ZoomEvent): Boolean {
        mapZoom.doubleValue = event.zoomLevel
        // Returning false leaves the event unconsumed, as onScroll does.
        return false
    }

}
