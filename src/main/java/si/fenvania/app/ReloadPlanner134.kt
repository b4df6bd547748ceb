package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * The planner's reload (the local reload of JournalPlanner134): the plans in date order and the
 * checklist document.
 */
internal suspend fun reloadPlanner134(service: SupabaseApi, auth: String, plans: MutableState<List<JsonObject>>, checklist: MutableState<JsonObject>) {
    plans.value = service.featureRows(auth, "rd_journal_plans134", mapOf("order" to "starts_on,starts_at,id"))
    // If the table returns no row, the previous document is kept, along with its revision.
    checklist.value = service.featureRows(auth, "rd_journal_checklists134").firstOrNull() ?: checklist.value
}
