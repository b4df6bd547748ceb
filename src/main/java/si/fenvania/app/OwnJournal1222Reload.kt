package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * The own-journal reload under the name and parameter names its wrappers use; the work is done by
 * reload in JournalTools1222.4.kt.
 */
suspend fun ownJournal1222Reload(
    api: Api,
    auth: String,
    loaded: MutableState<Boolean>,
    service: SupabaseApi?,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    diskKey: String
) = reload(api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey)
