/*
 * Loads journal extras into details and notes through reloadJournalExtras and shows any
 * Exception's message as the status, or empty text when there is none.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun loadJournalExtras(
    service: SupabaseApi,
    auth: String,
    details: MutableState<List<JsonObject>>,
    notes: MutableState<JsonObject>,
    status: MutableState<String>,
) {
    try {
        reloadJournalExtras(service, auth, details, notes)
    } catch (e: Exception) {
        status.value = e.message ?: ""
    }
}
