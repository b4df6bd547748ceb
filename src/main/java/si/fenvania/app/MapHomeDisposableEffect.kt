/*
 * Ends a map-screen disposable effect: unregisters the observer from the map lifecycle, then
 * cancels and forgets any pending location request held in shared state.
 */
package si.fenvania.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.tasks.CancellationTokenSource

/** Detaches the map lifecycle observer and cancels any pending location request. */
class MapHomeDisposableEffect(
    private val mapLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val locationRequestState: MutableState<CancellationTokenSource?>,
) : DisposableEffectResult {
    override fun dispose() {
        mapLifecycle.removeObserver(observer)
        locationRequestState.value?.cancel()
        // Null afterwards, so a repeated dispose finds nothing to cancel.
        locationRequestState.value = null
    }
}
