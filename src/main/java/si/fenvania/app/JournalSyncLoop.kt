package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.delay

suspend fun runSyncLoop(
    api: SupabaseApi,
    auth: String,
    rows: MutableState<List<JsonObject>>,
    lastSync: MutableState<String?>,
    status: MutableState<String>
) {
    // Polls the pending entries and sync state every five seconds
    while (true) {
        // Failed fetch keeps previous rows; lastSync and notice calls are not guarded, so their
        // exceptions end the loop.
        runCatching { api.pendingEntries(auth) }.onSuccess { rows.value = it }
        lastSync.value = api.lastJournalSync(auth)
        if (api.takeRecordNotices134(auth) > 0) status.value = "Nov osebni rekord!"
        delay(5000)
    }
}
