/*
 * Marks one water review approved with its information, then clears the selection and drops that
 * review from the shown rows.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * If the update call throws, selection and rows stay as they were and status gets the exception
 * message, or empty text when it has none.
 */
internal suspend fun approveWaterReview(service: SupabaseApi, auth: String, r: JsonObject, info: JsonObject, selected: MutableState<JsonObject?>, rows: MutableState<List<JsonObject>>, status: MutableState<String>) { try { service.journalUpdates(auth, "review_water", mapOf("id" to str(r,"id"), "status" to "approved", "information" to info)); selected.value = null; rows.value = rows.value.filter { str(it,"id") != str(r,"id") } } catch (x: Exception){status.value = x.message.orEmpty()} }
