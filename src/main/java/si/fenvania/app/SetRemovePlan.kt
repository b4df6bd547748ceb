package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// Stores the plan chosen for removal; null closes the removal confirmation.
fun setRemovePlan(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = value
}
