/*
 * Cleanup result for the map's DisposableEffect, run when the map leaves composition.
 */
package si.fenvania.app

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer, saves the viewport and releases the map. */
internal class ViewportPersistDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val map: RetainedMapView,
    private val points: SharedPreferences
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops lifecycle events from reaching it during teardown.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Saving comes before release, so persistViewport receives the map before it is released.
        persistViewport(points, map)
        map.release()
    }
}
