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
        // Failed fetch keeps previous rows; failed lastSync and notice calls keep previous
        // values and the loop continues.
        runCatching { api.pendingEntries(auth) }.onSuccess { rows.value = it }
        runCatching { api.lastJournalSync(auth) }.onSuccess { lastSync.value = it }
        runCatching { api.takeRecordNotices134(auth) }.onSuccess { if (it > 0) status.value = "Nov osebni rekord!" }
        delay(5000)
    }
}
