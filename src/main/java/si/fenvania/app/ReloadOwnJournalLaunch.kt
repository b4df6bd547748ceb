/*
 * Lets callers start reload from any coroutine; results arrive only through the passed
 * MutableState holders, not a return value.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Suspending pass-through that hands every argument, in the same order, to reload.
 */
suspend fun reloadOwnJournalLaunch(
    api: Api,
    auth: String,
    loaded134: MutableState<Boolean>,
    service: SupabaseApi,
    rows: MutableState<List<CatchItem>>,
    waters134: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String
) {
    // Exceptions from reload propagate unchanged, since nothing here catches them.
    reload(api, auth, loaded134, service, rows, waters134, sessions, tripDetails, status, context, diskKey)
}
