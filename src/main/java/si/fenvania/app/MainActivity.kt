/*
 * Hosts the Compose app. Languages are set up first. The launching intent and any later intent are
 * checked for a notice payload, which reaches V1App inside the location and update gates.
 */
package si.fenvania.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    // A notification's payload with the time it arrived, so opening the same notice again is seen as new.
    private val notificationWater = mutableStateOf<Pair<String, Long>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Languages1222.init(this)
        take(intent)
        // take runs before setContent, so the first composition already gets a payload from the
        // notification that launched the activity.
        setContent {
            LocationGate(this) {
                UpdateGate(this) { V1App(this, notificationWater.value) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    private fun take(intent: Intent?) {
        noticePayload1224(intent)?.let { notificationWater.value = it to System.currentTimeMillis() }
    }
}
