/*
 * Pushes pending entries, then reloads the pending list and the last sync time, and calls onReload
 * only when every call succeeded; any failure leaves its message in status.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun runSyncAndReload(
    api: SupabaseApi,
    auth: String,
    onReload: () -> Unit,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    lastSync: MutableState<String?>,
    status: MutableState<String>
) {
    busy.value = true
    try {
        api.syncPending(auth)
        rows.value = api.pendingEntries(auth)
        lastSync.value = api.lastJournalSync(auth)
        // Entries still listed after syncPending count as not yet saved.
        status.value = if (rows.value.isEmpty()) "Vsi vnosi so shranjeni." else "Nekateri vnosi še čakajo. Preveri povezavo in podatke."
        onReload()
    } catch (error: Exception) {
        status.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
