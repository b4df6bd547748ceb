/*
 * Reloads journal details and notes into the given states, then calls onReload only when changed
 * is true.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun reloadAndNotify(changed: Boolean, onReload: () -> Unit, service: SupabaseApi, auth: String, details: MutableState<List<JsonObject>>, notes: MutableState<JsonObject>) {
    reloadJournalExtras(service, auth, details, notes)
    if (changed) onReload()
}
