/*
 * Unregisters a map listener from the retained map when the Compose effect is disposed.
 */
package si.fenvania.app

import androidx.compose.runtime.DisposableEffectResult

import org.osmdroid.events.MapListener

private class MapListenerDisposer(
    private val map: RetainedMapView,
    private val listener: MapListener
) : DisposableEffectResult {
    override fun dispose() {
        map.removeMapListener(listener)
    }
}
