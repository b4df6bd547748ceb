/*
 * Renders one session choice as a text button labelled by sessionLabel122. A click passes that
 * choice to V1Dashboard336, along with the lake, coordinate, weather, catch-day, catch-time,
 * session and picker state holders.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * choices is a plain list, not state, so showing different choices takes a new instance.
 */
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
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within choices, or the lookup throws IndexOutOfBoundsException. The click
        // lambda captures this exact object.
        val choice = choices[index]
        TextButton(
            onClick = { V1Dashboard336(lake, lakes, newLake, lat, lon, weather, catchDay122, catchTime122, session122, sessionPicker122, choice) },
        ) { Text(sessionLabel122(choice)) }
    }
}
