/*
 * Marks one water review rejected with the reason currently held in state, then clears the
 * selection and removes that review from the rows.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * On failure only status changes, so the review stays selected and listed.
 */
internal suspend fun rejectWaterReview(service: SupabaseApi, auth: String, r: JsonObject, reason: MutableState<String>, selected: MutableState<JsonObject?>, rows: MutableState<List<JsonObject>>, status: MutableState<String>) { try { service.journalUpdates(auth, "review_water", mapOf("id" to str(r,"id"), "status" to "rejected", "reason" to reason.value)); selected.value = null; rows.value = rows.value.filter { str(it,"id") != str(r,"id") } } catch (x: Exception){status.value = x.message.orEmpty()} }
