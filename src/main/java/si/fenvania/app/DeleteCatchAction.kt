/*
 * Starts a delayed deletion of one catch as a no-argument callback. It marks the catch id as
 * pending, then launches DeleteCatchSuspend in the given scope. The launched Job is kept in
 * deleteJob, so the deletion can be cancelled before its request is sent.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeleteCatchAction(
    private val item: CatchItem,
    private val scope: CoroutineScope,
    private val deleteJob: MutableState<Job?>,
    private val pendingDelete: MutableState<Int?>,
    private val service: SupabaseApi,
    private val auth: String,
    private val api: Api,
    private val loaded: MutableState<Boolean>,
    private val rows: MutableState<List<CatchItem>>,
    private val waters: MutableState<List<Lake>>,
    private val sessions: MutableState<List<JsonObject>>,
    private val tripDetails: MutableState<List<JsonObject>>,
    private val status: MutableState<String>,
    private val context: Context,
    private val diskKey: String
) : Function0<Unit> {
    override fun invoke() {
        // If readJob yields an earlier job, it is cancelled first. A delete still in its delay
        // then never sends its request.
        readJob(deleteJob)?.cancel()
        // This is set before launching, so the catch shows as pending during the whole delay.
        pendingDelete.value = item.id
        // The Job is stored so that a later call can cancel this deletion during its grace period.
        deleteJob.value =
            scope.launch {
                DeleteCatchSuspend(
                    service,
                    auth,
                    item,
                    pendingDelete,
                    api,
                    loaded,
                    rows,
                    waters,
                    sessions,
                    tripDetails,
                    status,
                    context,
                    diskKey
                ).invoke()
            }
    }
}
