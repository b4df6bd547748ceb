/*
 * Turns a notice intent into a catch id and shows that shared catch on a full-screen Compose page.
 * noticePayload1224 pulls a JSON string out of the intent, building one from an integer extra when
 * that is present. catchNoticeId1224 checks it and reduces it to a positive Int.
 * CatchNoticeScreen1224 fetches the catch through the service and reloads whenever the id or the
 * retry counter changes. Its state is remembered per catch id, so a new id starts from a blank
 * loading state.
 */
package si.fenvania.app

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Returns the catch id from a notice payload, or null when the payload is missing, too large or malformed.
internal fun catchNoticeId1224(payload: String?): Int? = runCatching {
    requireNotNull(payload)
    // Oversized or null input makes require throw, and runCatching turns that into null rather
    // than a crash.
    require(payload.length <= 8_192)
    val catchId = JSONObject(payload).optString("catch_id")
    // optString gives an empty string for a missing key, which fails here; the pattern also
    // rejects leading zeros, so "007" and "0" both yield null.
    require(catchId.matches(Regex("[1-9][0-9]{0,9}")))
    // Ten digits can exceed Int, so the value is parsed as Long first: "2147483647" passes,
    // "2147483648" becomes null.
    catchId.toLong().takeIf { it <= Int.MAX_VALUE }?.toInt()
}.getOrNull()

internal fun noticePayload1224(intent: Intent?): String? {
    intent ?: return null
    // The integer extra takes priority; its default 0 and negative values count as absent.
    // rd_catch=42 becomes {"catch_id":42}, which optString later reads back as "42".
    intent.getIntExtra("rd_catch", 0).takeIf { it > 0 }?.let { return JSONObject().put("catch_id", it).toString() }
    // Without a usable integer, the raw string extra is used, dropped here if it is over the same
    // 8192-character limit.
    return intent.getStringExtra("rd_water")?.takeIf { it.length <= 8_192 }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CatchNoticeScreen1224(service: SupabaseApi, auth: String, catchId: Int, onClose: () -> Unit) {
    var item by remember(catchId) { mutableStateOf<JsonObject?>(null) }
    var problem by remember(catchId) { mutableStateOf("") }
    var loading by remember(catchId) { mutableStateOf(true) }
    // Incrementing this counter is what restarts the LaunchedEffect for a retry.
    var attempt by remember(catchId) { mutableIntStateOf(0) }
    var zoom by remember(catchId) { mutableStateOf(false) }
    LaunchedEffect(service, auth, catchId, attempt) {
        // Clears the previous attempt's result so a stale catch or message is not shown while
        // reloading.
        item = null; loading = true; problem = ""
        try {
            val element = service.v1222(auth, "shared", mapOf("id" to catchId))
            // The response is accepted only if it is an object whose id equals the requested one;
            // any other reply counts as no longer public.
            if (element.isJsonObject && element.asJsonObject.get("id")?.asInt == catchId) item = element.asJsonObject
            else problem = "Ulov ni več javno dostopen ali je bil izbrisan."
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a key change or leaving the screen stops the load
            // instead of showing the connection error.
            throw e
        } catch (e: Exception) {
            problem = "Ulova trenutno ni mogoče naložiti. Preveri povezavo in poskusi znova."
        } finally {
            // Runs on success, failure and cancellation alike, so the progress bar always clears.
            loading = false
        }
    }
    // Back closes the enlarged photo first, otherwise the screen.
    BackHandler { if (zoom) zoom = false else onClose() }
    // The dialog needs a loaded catch; zoom alone shows nothing.
    if (zoom) item?.let { catch ->
        Dialog({ zoom = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ zoom = false }) { Text(stringResource(R.string.common_close), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    // The enlarged view loads the full photo_path, not the thumbnail.
                    SharedImage(service, auth, catch.str("photo_path"), "fish-photos", catch.str("fish_species"))
                }
            }
        }
    }
    Scaffold(topBar = { TopAppBar({ Text(stringResource(R.string.catch_notice_title), maxLines = 1, overflow = TextOverflow.Ellipsis) }, navigationIcon = { TextButton(onClose) { Text(stringResource(R.string.common_close), maxLines = 1, overflow = TextOverflow.Ellipsis) } }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Retry is disabled while a load runs, so a press cannot restart a request already in
            // flight.
            if (problem.isNotBlank()) { Text(tr(problem)); OutlinedButton({ attempt++ }, enabled = !loading) { Text(stringResource(R.string.common_retry), maxLines = 1, overflow = TextOverflow.Ellipsis) } }
            item?.let { catch ->
                Text(catch.str("lake_name"), style = MaterialTheme.typography.titleLarge)
                Text(catch.str("fish_species"), style = MaterialTheme.typography.titleMedium)
                Text(catch.str("nickname").ifBlank { "Anonimno" })
                Text("${catch.str("weight_kg").ifBlank { "—" }} kg · ${catch.str("length_cm").ifBlank { "—" }} cm")
                Text(catch.str("caught_at"))
                // Shown only when a full photo exists; the thumbnail is preferred for the inline
                // image, and tapping it opens the dialog.
                if (catch.str("photo_path").isNotBlank()) SharedImage(service, auth, catch.str("thumbnail_path").ifBlank { catch.str("photo_path") }, "fish-photos", catch.str("fish_species")) { zoom = true }
            }
        }
    }
}
