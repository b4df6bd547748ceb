package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// Reloads details and notes, then notifies the caller when the data changed
internal suspend fun refreshAfterSave(
    refresh: Boolean,
    onReload: () -> Unit,
    service: SupabaseApi,
    auth: String,
    details: MutableState<List<JsonObject>>,
    notes: MutableState<JsonObject>,
): Unit {
    // Details and notes are always reloaded first, so onReload runs after the fresh state is in
    // place.
    reloadJournalExtras(service, auth, details, notes)
    if (refresh) {
        onReload()
    }
}
