/*
 * Removes the measuring polyline from the retained map's overlays when the Compose effect is
 * disposed.
 */
package si.fenvania.app

import androidx.compose.runtime.DisposableEffectResult

import org.osmdroid.views.overlay.Polyline

private class MeasureOverlayDisposer(
    private val map: RetainedMapView,
    private val measureOverlay: Polyline
) : DisposableEffectResult {
    override fun dispose() {
        map.overlays.remove(measureOverlay)
    }
}
