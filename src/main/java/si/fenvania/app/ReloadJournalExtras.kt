package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * The journal extras reload (the local reload of JournalExtras): trip details, then the notes
 * document with the gear and legacy plans.
 */
internal suspend fun reloadJournalExtras(service: SupabaseApi, auth: String, details: MutableState<List<JsonObject>>, notes: MutableState<JsonObject>) {
    details.value = service.featureRows(auth, "rd_trip_details")
    // An empty result keeps the document already held rather than resetting it.
    notes.value = service.featureRows(auth, "rd_journal_notes").firstOrNull() ?: notes.value
}
