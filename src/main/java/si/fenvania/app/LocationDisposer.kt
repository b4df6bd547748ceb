/*
 * Tears down location tracking for the map when its Compose effect is disposed.
 */
package si.fenvania.app

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.android.gms.tasks.CancellationTokenSource

import kotlin.jvm.internal.Ref

import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

private class LocationDisposer(
    private val active: Ref.BooleanRef,
    private val mapLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val cancellation: CancellationTokenSource,
    private val map: RetainedMapView,
    private val myLocation: MyLocationNewOverlay,
    private val points: SharedPreferences
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the flag shared by reference with the effect's closures before anything else is
        // undone.
        active.element = false
        mapLifecycle.removeObserver(observer)
        // Cancels any outstanding location request tied to this token source.
        cancellation.cancel()
        pauseMap(map, myLocation, points)
        // pauseMap runs regardless, but the overlay is removed only while the map has not been
        // released.
        if (!map.isReleased) map.overlays.remove(myLocation)
    }
}
