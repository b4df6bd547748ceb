/*
 * Suspending form of the journal reload. It passes its api, auth, service, context, disk key and
 * state holders straight to ownJournal1222Reload, which DeleteCatchSuspend also calls after a
 * successful delete.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

class ReloadJournalSuspend(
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
) {
    suspend operator fun invoke() {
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
    }
}
