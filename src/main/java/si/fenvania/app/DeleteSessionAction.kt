/*
 * Schedules a delayed remote deletion of one session as a no-argument action. The pending job and
 * the session id are kept in shared states. After the remote call succeeds, fishingDays122Reload
 * refreshes the data.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DeleteSessionAction(
    private val session: JsonObject,
    private val scope: CoroutineScope,
    private val deleteJob: MutableState<Job?>,
    private val deleteId: MutableState<String?>,
    private val service: SupabaseApi,
    private val auth: String,
    private val sessions: MutableState<List<JsonObject>>,
    private val context: Context,
    private val waters: MutableState<List<Lake>>,
    private val catches: MutableState<List<CatchItem>>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Cancelling any earlier pending job keeps at most one deletion waiting, so a replaced
        // deletion never runs.
        deleteJob.value?.cancel()
        deleteId.value = str(session, "id")
        deleteJob.value = scope.launch {
            // Waits 10 seconds before deleting; cancelling the job aborts the deletion.
            delay(10_000)
            try {
                service.journalUpdates(auth, "delete_session", mapOf("id" to str(session, "id")))
                deleteId.value = null
                fishingDays122Reload(service, auth, sessions, context, waters, catches, status)
            } catch (e: Exception) {
                // The id is cleared on both paths so the pending marker never outlives the job.
                deleteId.value = null
                // A null exception message leaves an empty status.
                status.value = e.message.orEmpty()
            }
        }
    }
}
