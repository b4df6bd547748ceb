/*
 * Detaches the extent folder overlay from the retained map when the Compose effect leaves
 * composition.
 */
package si.fenvania.app

import androidx.compose.runtime.DisposableEffectResult

import org.osmdroid.views.overlay.FolderOverlay

private class ExtentOverlayDisposer(
    private val map: RetainedMapView,
    private val extentOverlay: FolderOverlay
) : DisposableEffectResult {
    override fun dispose() {
        map.overlays.remove(extentOverlay)
    }
}
