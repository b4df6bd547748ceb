/*
 * Wraps a journal reload as a no-argument callback. Each call launches a new coroutine in the
 * given scope that runs ReloadJournalSuspend with the same credentials and state holders.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReloadJournalAction(
    private val scope: CoroutineScope,
    private val api: Api,
    private val auth: String,
    private val loaded: MutableState<Boolean>,
    private val service: SupabaseApi,
    private val rows: MutableState<List<CatchItem>>,
    private val waters: MutableState<List<Lake>>,
    private val sessions: MutableState<List<JsonObject>>,
    private val tripDetails: MutableState<List<JsonObject>>,
    private val status: MutableState<String>,
    private val context: Context,
    private val diskKey: String
) : Function0<Unit> {
    override fun invoke() {
        // The returned Job is not kept, so repeated calls each run their own reload, and none of
        // them is cancelled here.
        scope.launch {
            ReloadJournalSuspend(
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
            ).invoke()
        }
    }
}
