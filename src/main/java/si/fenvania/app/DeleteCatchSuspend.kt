/*
 * Performs the deletion after a ten-second delay. It sends a delete_catch journal update for the
 * catch id through the Supabase service, clears the pending marker, then reloads journal state
 * through ownJournal1222Reload. If the job is cancelled during the delay, no request is sent and
 * pendingDelete is not touched here.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.delay

class DeleteCatchSuspend(
    private val service: SupabaseApi,
    private val auth: String,
    private val item: CatchItem,
    private val pendingDelete: MutableState<Int?>,
    private val api: Api,
    private val loaded: MutableState<Boolean>,
    private val rows: MutableState<List<CatchItem>>,
    private val waters: MutableState<List<Lake>>,
    private val sessions: MutableState<List<JsonObject>>,
    private val tripDetails: MutableState<List<JsonObject>>,
    private val status: MutableState<String>,
    private val context: Context,
    private val diskKey: String
) {
    suspend operator fun invoke() {
        // Grace period during which the pending delete can still be cancelled
        delay(10_000)
        // The catch covers both the request and the reload, so a failure in either ends up in
        // status.
        try {
            service.journalUpdates(auth, "delete_catch", mapOf("id" to item.id))
            // This is cleared only after the request returns, and before the reload starts.
            pendingDelete.value = null
            ownJournal1222Reload(
                api,
                auth,
                loaded,
                service,
                rows,
                waters,
                sessions,
                tripDetails,
                status,
                context,
                diskKey
            )
        } catch (e: Exception) {
            // On failure the pending marker is cleared as well, and status gets the exception
            // message, or empty text when the message is null.
            pendingDelete.value = null
            status.value = e.message.orEmpty()
        }
    }
}
