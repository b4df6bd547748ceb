/*
 * Runs the same ownJournal1222Reload call with the same arguments. Any Exception it throws ends up
 * as a message in status rather than being rethrown.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun OwnJournalLoaderRetry(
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
    diskKey: String
) {
    try {
        ownJournal1222Reload(api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey)
    } catch (e: Exception) {
        // When the exception has no message, status is set to an empty string.
        status.value = e.message ?: ""
    }
}
