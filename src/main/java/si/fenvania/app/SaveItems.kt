/*
 * Saves the checklist items under the current checklist's revision, then replaces the checklist
 * state with the object the service returns.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal suspend fun saveItems(
    service: SupabaseApi,
    auth: String,
    items: JsonArray,
    checklist: MutableState<JsonObject>,
) {
    val expected = checklist.value

    val result = service.journal134(auth, "save_checklist", mapOf("revision" to expected.get("revision").asInt, "items" to items))

    // asJsonObject throws if the result is not a JSON object, so checklist keeps its old value.
    checklist.value = result.asJsonObject

}
