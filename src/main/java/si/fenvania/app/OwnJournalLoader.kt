/*
 * Runs ownJournal1222Reload with the given state holders. If it throws an Exception, the message
 * goes into status instead of reaching the caller.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun OwnJournalLoader(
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
        // A null message is stored as an empty string. Only Exception subclasses are caught here,
        // so Errors still propagate.
        status.value = e.message ?: ""
    }
}
