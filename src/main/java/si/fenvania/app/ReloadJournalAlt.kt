/*
 * Passes a journal reload straight to ownJournal1222Reload, forwarding each argument by name. It
 * makes the same call that reloadJournal makes.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * It must be called from a coroutine. Any exception from the delegated reload reaches the caller,
 * because nothing here catches it.
 */
internal suspend fun reloadJournalAlt(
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
    ownJournal1222Reload(
        api = api,
        auth = auth,
        loaded = loaded,
        service = service,
        rows = rows,
        waters = waters,
        sessions = sessions,
        tripDetails = tripDetails,
        status = status,
        context = context,
        diskKey = diskKey
    )
}
