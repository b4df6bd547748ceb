/*
 * Renders a delete button for plan p that removes it through the backend and then refreshes
 * planner state, all inside task with busy and status. A plan with a blank starts_on is removed
 * from a copy of the legacy notes document, and the whole document is saved under the legacy
 * revision. Any other plan is deleted by its id and its own revision. After either call, the
 * pending removal is cleared, plans and checklist are reloaded, and onChanged receives false.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeletePlanButton(
    scope: CoroutineScope,
    p: JsonObject,
    service: SupabaseApi,
    auth: String,
    legacy: JsonObject,
    plans: MutableState<List<JsonObject>>,
    checklist: MutableState<JsonObject>,
    onChanged: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    removePlan: MutableState<JsonObject?>,
    status: MutableState<String>,
) {
    // The button is disabled whenever busy is true.
    val enabled = !busy.value
        val onClick = remember(scope, p, service, auth, legacy, plans, checklist, onChanged) { {
            task(scope, busy, status) {
                // Plans without a start date live in the legacy notes document.
                if (str(p, "starts_on").isBlank()) {
                    // deepCopy leaves the caller's legacy object unchanged while its plans array
                    // is rebuilt.
                    val document = legacy.getAsJsonObject("document").deepCopy()
                    val retained = JsonArray()

                    for (item in rows(document, "plans")) {
                        // Keeps every entry whose id differs from p's id; for entries a, b, c and
                        // p with id b, a and c remain.
                        if (str(item.asJsonObject, "id") != str(p, "id")) {
                            retained.add(item)
                        }
                    }
                    document.add("plans", retained)
                    service.journalUpdates(
                        auth,
                        "save_notes",
                        mapOf(
                            "revision" to legacy.get("revision").asInt,
                            "document" to document,
                        ),
                    )
                } else {
                    service.journal134(
                        auth,
                        "delete_plan",
                        mapOf(
                            "id" to str(p, "id"),
                            "revision" to p.get("revision").asInt,
                        ),
                    )
                }
                // These steps run only after the save or delete call returns; if that call throws,
                // the rest of the block is skipped.
                removePlan.value = null
                reloadPlanner134(service, auth, plans, checklist)
                onChanged(false)
            }
        } }
        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) {
            Text(tr("Izbriši"))
        }
}
