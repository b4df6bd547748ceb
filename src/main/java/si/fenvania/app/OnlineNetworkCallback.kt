/*
 * Network callback that, whenever a network becomes available or is lost, launches
 * updateOnlineState in the given scope to recompute the shared online flag.
 */
package si.fenvania.app

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OnlineNetworkCallback(
    private val scope: CoroutineScope,
    private val cm: ConnectivityManager,
    private val online: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        scope.launch { updateOnlineState(cm, online) }
    }

    override fun onLost(network: Network) {
        // A loss does not set online to false directly; the flag is recomputed from cm because
        // another network may still be connected.
        scope.launch { updateOnlineState(cm, online) }
    }
}
