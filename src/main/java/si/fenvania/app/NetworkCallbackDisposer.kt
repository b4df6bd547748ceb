/*
 * Unregisters the connectivity callback from its ConnectivityManager when the Compose effect is
 * disposed.
 */
package si.fenvania.app

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

private class NetworkCallbackDisposer(
    private val cm: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        cm.unregisterNetworkCallback(callback)
    }
}
