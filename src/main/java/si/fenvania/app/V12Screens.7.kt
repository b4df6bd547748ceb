/*
 * Shows one ad from the backend config on a Compose screen and reloads it each time the lifecycle
 * resumes. A lifecycle observer bumps a counter, and that counter keys a LaunchedEffect that
 * fetches the ad rows and picks one by time. The composable draws nothing until an ad with a photo
 * path is set, then shows its label and image, and the image callback opens the ad's target URL.
 */
package si.fenvania.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.JsonObject

/** Oglas, ki se ob vsakem nadaljevanju (ON_RESUME) ponovno naloži. */
@Composable
fun V12Ad(service: SupabaseApi, auth: String) {
    // Keyed on auth, so a new token drops the held ad back to null.
    var ad by remember(auth) { mutableStateOf<JsonObject?>(null) }
    // Each bump is a new LaunchedEffect key, which cancels any load in progress and starts a fresh
    // one.
    var nonce by remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) nonce++
        }
        lifecycle.addObserver(obs)
        // Removing the observer here stops a replaced or disposed lifecycle from bumping the
        // counter.
        onDispose { lifecycle.removeObserver(obs) }
    }
    LaunchedEffect(auth, nonce) {
        // Med osveževanjem najprej pobrišemo stari oglas in šele nato izberemo novega.
        ad = null
        try {
            val ads = service.v12(auth, "config")
                .asJsonObject.rows("ads")
            if (ads.size() > 0) {
                // Indeks izračunamo iz trenutnega časa, zato se oglas zamenja vsakih pet minut.
                val interval = 5 * 60 * 1000L
                // Example with 3 ads at 1,000,000,000 ms: 1,000,000,000 / 300,000 = 3333, and 3333
                // % 3 = 0 picks the first ad.
                val idx = ((System.currentTimeMillis() / interval) % ads.size()).toInt()
                ad = ads[idx].asJsonObject
            }
        } catch (e: java.lang.Exception) {}
    }
    // The early returns render nothing while loading or when the photo path is empty.
    val o = ad ?: return
    if (o.str("photo_path").isEmpty()) return
    Column(
        Modifier.fillMaxWidth().heightIn(max = 115.dp).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(tr("Oglas · ") + o.str("label"), style = MaterialTheme.typography.labelSmall)
        SharedImage(service, auth, o.str("photo_path"), null, o.str("label"), false) {
            val uri = Uri.parse(o.str("target_url"))
            // Odpremo le https povezave z gostiteljem in brez uporabniških podatkov.
            val safe = uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
            // Any other URI makes the callback do nothing.
            if (safe) ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
