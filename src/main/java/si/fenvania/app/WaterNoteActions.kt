/*
 * Renders save and cancel buttons for a water note editor. Saving locks the editor, ensures a
 * request id, then sends the text, revision and request id. The dialog closes only when the reply
 * is not flagged as queued.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable internal fun FlowRowScope.WaterNoteActions(scope: CoroutineScope, water: MapWater, prefs: SharedPreferences, api: SupabaseApi, auth: String, onClose: () -> Unit, close: () -> Unit, busy: MutableState<Boolean>, locked: MutableState<Boolean>, revision: MutableState<Long?>, request: MutableState<String?>, owner: MutableState<String>, text: MutableState<String>, status: MutableState<String?>, baseline: MutableState<String>) {
    // Save needs a loaded revision and an idle, unlocked editor.
    TextButton(enabled = !busy.value && !locked.value && revision.value != null, onClick = remember(scope, water, prefs, api, auth, onClose) { {
    // An existing request id is kept rather than replaced, so a repeated save carries the same id.
    scope.launch { busy.value = true; locked.value = true; request.value = request.value ?: UUID.randomUUID().toString(); waterNoteDialog134Draft(water, prefs, owner, text, revision, request, status); try {
        val result = api.saveWaterNote134(auth, mapOf("catalog_key" to water.sourceUrl, "body" to text.value, "revision" to revision.value, "request_id" to request.value))
        // On a non-queued reply the local note entry is removed with a synchronous commit, and the
        // saved text becomes the new baseline before closing.
        if (flag(result, "queued")) { status.value = "Opomba čaka na sinhronizacijo." } else { prefs.edit().remove(noteKey(water, owner.value)).commit(); baseline.value = text.value; onClose() }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { status.value = e.message ?: ""; locked.value = true } finally { busy.value = false }
} } }) { Text(tr("Shrani")) }
    // Cancel stays usable while the editor is locked and is disabled only while a request is busy.
    TextButton(enabled = !busy.value, onClick = close) { Text(tr("Prekliči")) }
}
