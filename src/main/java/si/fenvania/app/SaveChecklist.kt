/*
 * Saves the checklist items together with the current revision, replaces the checklist state with
 * the server's reply, and then clears the item label.
 */
package si.fenvania.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import androidx.compose.runtime.MutableState

internal suspend fun saveChecklist(service: SupabaseApi, auth: String, items: JsonArray, checklist: MutableState<JsonObject>, itemLabel: MutableState<String>) {
 val body = mapOf("revision" to checklist.value["revision"].asInt, "items" to items)
 checklist.value = service.journal134(auth, "save_checklist", body).asJsonObject; itemLabel.value = ""
}
