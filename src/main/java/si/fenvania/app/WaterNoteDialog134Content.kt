/*
 * A button that drops the server's pending water notes for one water, resets the editor to the
 * server row and brings back the local draft. All state lives in caller-owned MutableState
 * holders, and busy disables the button while the coroutine runs.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun WaterNoteDialog134Content(
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    water: MapWater,
    row: JsonObject,
    prefs: SharedPreferences,
    busy: MutableState<Boolean>,
    baseline: MutableState<String>,
    revision: MutableState<Long?>,
    request: MutableState<String?>,
    owner: MutableState<String>,
    text: MutableState<String>,
    status: MutableState<String?>,
    locked: MutableState<Boolean>,
    reviewed: MutableState<JsonObject?>,
) {
    TextButton(
        enabled = !busy.value,
        onClick = {
            scope.launch {
                busy.value = true
                try {
                    // Local state is only restored after every matching pending entry was discarded;
                    // a failed discard leaves it untouched.
                    val p = service.pendingEntries(auth)
                    // An entry matches only if its kind is water_note and its payload's
                    // catalog_key equals water.sourceUrl, so entries with no payload never match.
                    // Discards run one at a time, and a throw stops the rest.
                    p.filter { str(it, "kind") == "water_note" && (it.getAsJsonObject("payload")?.let { payload -> str(payload, "catalog_key") } == water.sourceUrl) }.forEach { service.discardPending134(auth, str(it, "id")) }
                    baseline.value = str(row, "body")
                    // If revision is absent, asLong on the null element throws, and the catch
                    // shows that message.
                    revision.value = row["revision"].asLong
                    request.value = null
                    // Revision and request are set first so that the re-saved draft carries the
                    // server revision and no request.
                    restoreWaterNote134Draft(water, prefs, owner, text, revision, request, status)
                    locked.value = false
                    reviewed.value = null
                    // This is set last, so it replaces any status the restore reported.
                    status.value = "Osnutek je ohranjen. Preveri ga in ponovno shrani."
                } catch (e: CancellationException) { throw e } catch (e: Exception) { status.value = e.message ?: "" } finally { busy.value = false }
            }
        }
    ) { Text(tr("Razveljavi čakajoči zapis")) }
}

// The local draft of this account and water, if any, comes back into the text and is stored again
// with the current revision and request.
internal fun restoreWaterNote134Draft(water: MapWater, prefs: SharedPreferences, owner: MutableState<String>, text: MutableState<String>, revision: MutableState<Long?>, request: MutableState<String?>, status: MutableState<String?>) {
    // The return inside the inline runCatching leaves the whole function, as does a stored string
    // that is not valid JSON.
    val local = runCatching { JSONObject(prefs.getString(noteKey(water, owner.value), null) ?: return) }.getOrNull() ?: return
    text.value = local.optString("body")
    draft(water, prefs, owner.value, text.value, revision.value, request.value) { status.value = it }
}
