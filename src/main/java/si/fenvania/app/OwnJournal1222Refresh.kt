/*
 * Runs reload with the journal state holders and turns any Exception it throws into a translated
 * status message, so the failure never reaches the caller.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private suspend fun RefreshJournal1222(
    api: Api,
    auth: String,
    loaded: MutableState<Boolean>,
    service: SupabaseApi,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String,
) {
    try {
        // On success, reload makes all state updates. On failure, the status gets a fixed prefix
        // followed by the translated exception message, and a null message becomes an empty
        // string.
        reload(api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey)
    } catch (e: Exception) {
        // Failed refresh is reported in the status line instead of being rethrown.
        status.value = tr("Osvežitev ni uspela.") + " ${tr(e.message ?: "")}"
    }
}
