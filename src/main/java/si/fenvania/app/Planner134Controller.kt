/*
 * Keeps planner state in Compose snapshot state, so UI that reads these flags and plans recomposes
 * when they change.
 */
package si.fenvania.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject

internal class Planner134Controller {
    var available by mutableStateOf(false)
    var ready by mutableStateOf(false)
    var startVisible by mutableStateOf(false)
    var startPlan by mutableStateOf<JsonObject?>(null)
    var editPlan by mutableStateOf<JsonObject?>(null)
    /**
     * Calling it without an argument clears any earlier start plan.
     */
    fun start(plan: JsonObject? = null) { startPlan = plan; startVisible = true }
}
