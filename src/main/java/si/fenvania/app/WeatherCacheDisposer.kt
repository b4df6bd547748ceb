/*
 * Undoes the weather cache's registrations and empties the cache when the Compose effect is
 * disposed.
 */
package si.fenvania.app

import android.content.ComponentCallbacks
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class WeatherCacheDisposer(
    private val context: Context,
    private val callbacks: ComponentCallbacks,
    private val mapLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val pointWeatherCache: ExpiringCache<String, ContextData>
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters from the application context, which must be the same context the callbacks
        // were registered on.
        context.applicationContext.unregisterComponentCallbacks(callbacks)
        mapLifecycle.removeObserver(observer)
        // Drops all cached weather entries.
        pointWeatherCache.clear()
    }
}
