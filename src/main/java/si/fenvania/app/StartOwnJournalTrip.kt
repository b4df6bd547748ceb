/*
 * Sends a start_trip update for one session, then reloads the journal; errors land in status and
 * starting134 is always cleared.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlin.coroutines.cancellation.CancellationException

suspend fun startOwnJournalTrip(
    service: SupabaseApi,
    auth: String,
    session: JsonObject,
    legacyStart134: MutableState<Boolean>,
    api: Api,
    loaded134: MutableState<Boolean>,
    rows: MutableState<List<CatchItem>>,
    waters134: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String,
    starting134: MutableState<Boolean>
) {
    try {
        service.journalUpdates(auth, "start_trip", mapOf("session_id" to session.str("id")))
        // Reached only if the update call returned without throwing.
        legacyStart134.value = false
        reload(api, auth, loaded134, service, rows, waters134, sessions, tripDetails, status, context, diskKey)
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of becoming a status message.
        throw e
    } catch (e: Exception) {
        // A null message leaves status empty.
        status.value = e.message.orEmpty()
    } finally {
        // Runs after success, failure and cancellation alike.
        starting134.value = false
    }
}
