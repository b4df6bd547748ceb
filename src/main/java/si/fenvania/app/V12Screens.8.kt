/*
 * Shows the app's content only while the release info allows it, and otherwise offers or requires
 * an update in a dialog. Release info is loaded from shared preferences at first composition and
 * then fetched again each time the screen resumes. A successful fetch updates the state and writes
 * it back to the preferences. The test-notice flag is handed to the content through a composition
 * local.
 */
package si.fenvania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.Gson
import com.google.gson.JsonObject

@Composable
fun UpdateGate(context: Context, content: @Composable () -> Unit) {
    val api = remember { SupabaseApi() }
    val prefs = remember { context.getSharedPreferences("release-check", Context.MODE_PRIVATE) }
    // An absent or unparsable cached value leaves this null, so there is no dialog and no block
    // until a fetch succeeds.
    val release = remember { mutableStateOf(runCatching { Gson().fromJson(prefs.getString("release", null), JsonObject::class.java) }.getOrNull()) }
    // Defaults to true until a fetch has stored a value.
    val testNotice = remember { mutableStateOf(prefs.getBoolean("test-notice", true)) }
    // Holds the version code the user postponed; it is kept only in composition, so it is not
    // persisted.
    val ignored = remember { mutableIntStateOf(0) }
    val resumeTick = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Each resume bumps resumeTick, which restarts the effect keyed on it; the effect also runs
    // once with key 0 at first composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick.intValue += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(resumeTick.intValue) {
        try {
            val config = api.v12(null, "config").asJsonObject
            release.value = config.getAsJsonObject("release")
            testNotice.value = flag(config, "test_notice")
            // Caching here lets the gate work offline on the next start.
            prefs.edit().putString("release", release.value.toString()).putBoolean("test-notice", testNotice.value).apply()
        } catch (e: Exception) {
            // A failed check keeps the cached release info.
        }
    }
    // The app is blocked when the backend's minimum version code is above this build's (28).
    val forceUpdate = (release.value?.get("minimum_code")?.asInt ?: 0) > 28
    // Visible content accounts for display cut-outs and IME space.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        // Descendants read the current notice flag through this local.
        CompositionLocalProvider(LocalTestNotice1226 provides testNotice.value) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // When forced, the content is not composed at all, so only the dialog is usable.
                if (!forceUpdate) content()
            }
        }
    }
    // A release at or below this build's code yields no offer, even if it is forced.
    val offer = release.value?.takeIf { it.get("version_code").asInt > 28 }
    // Postponing code 30 hides the offer until the server reports 31, unless the update is forced.
    if (offer != null && (forceUpdate || ignored.intValue != offer.get("version_code").asInt)) {
        // When forced, a dismiss request is ignored, so the dialog stays.
        AlertDialog(
            onDismissRequest = { if (!forceUpdate) ignored.intValue = offer.get("version_code").asInt },
            confirmButton = {
                TextButton({
                    val url = Uri.parse(offer.str("apk_url"))
                    // Only HTTPS links under /downloads/ on the release host are opened.
                    if (url.scheme == "https" && url.host == "release-host.example" && url.path?.startsWith("/downloads/") == true) context.startActivity(Intent(Intent.ACTION_VIEW, url))
                }) { Text(tr("Posodobi")) }
            },
            dismissButton = {
                if (!forceUpdate) {
                    // Records the postponed code, which hides the dialog until a higher code
                    // arrives.
                    TextButton({ ignored.intValue = offer.get("version_code").asInt }) { Text(tr("Kasneje")) }
                }
            },
            title = { Text(tr(if (forceUpdate) "Potrebna je posodobitev" else "Na voljo je nova različica")) },
            text = {
                Column {
                    // The version name is data (it comes from the server), not Slovene copy.
                    Text(tr("Ribiški dnevnik ") + offer.str("version_name"))
                    // Release notes are shown as received and are not passed through tr.
                    Text(offer.str("notes"))
                    Text(tr("Namesti posodobitev prek brskalnika. Obstoječe aplikacije ne odstranjuj."))
                }
            }
        )
    }
}
