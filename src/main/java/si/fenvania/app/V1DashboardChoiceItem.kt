package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class V1DashboardChoiceItem(
    private val choices: List<JsonObject>,
    private val session122: MutableState<JsonObject?>,
    private val lakes: MutableState<List<Lake>>,
    private val lake: MutableState<Lake?>,
    private val newLake: MutableState<String>,
    private val lat: MutableState<String>,
    private val lon: MutableState<String>,
    private val weather: MutableState<ContextData?>,
    private val catchDay122: MutableState<String>,
    private val catchTime122: MutableState<String>,
    private val sessionPicker122: MutableState<Boolean>,
) {
    /**
     * index must be a valid position in choices, or the lookup throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val choice = choices[index]
        // The lake is matched by comparing its id as text with lake_id. With no match, lake is
        // null and newLake becomes empty. Weather is cleared because the coordinates change.
        // period sets the time: night_before gives 01:00, night_after gives 22:00, and anything
        // else gives 12:00.
        TextButton(
            onClick = {
                session122.value = choice
                lake.value = lakes.value.firstOrNull { return@firstOrNull it.id.toString() == choice.str("lake_id") }
                newLake.value = lake.value?.name.orEmpty()
                lat.value = choice.str("latitude")
                lon.value = choice.str("longitude")
                weather.value = null
                catchDay122.value = choice.str("session_date")
                catchTime122.value =
                    when (choice.str("period")) {
                        "night_before" -> "01:00"
                        "night_after" -> "22:00"
                        else -> "12:00"
                    }
                sessionPicker122.value = false
            },
        ) { Text(sessionLabel122(choice)) }
    }
}
