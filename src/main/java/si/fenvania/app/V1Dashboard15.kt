/*
 * Shows a height-limited list for choosing, switching on or switching off a fishing session, and
 * applies that choice to the catch-form state the caller owns. The header row flips the picker
 * flag. Each session row shows a switch-off button if its "id" matches the active session's, and a
 * switch-on button if it does not. Switching off clears only the session. Switching on copies the
 * session's lake, coordinates, date and a period-based time into the form and clears the weather.
 * Both actions end by setting the picker flag to false.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
internal fun V1Dashboard15(
    session122: MutableState<JsonObject?>,
    sessionPicker122: MutableState<Boolean>,
    sessions122: MutableState<List<JsonObject>>,
    lake: MutableState<Lake?>,
    lakes: MutableState<List<Lake>>,
    newLake: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    weather: MutableState<ContextData?>,
    catchDay122: MutableState<String>,
    catchTime122: MutableState<String>
) {
    // heightIn(max = 420.dp) limits the list's height, so a long session list scrolls inside it
    // rather than pushing later content down.
    LazyColumn(Modifier.heightIn(max = 420.dp)) {
            item {
                // The header's supporting text shows the active session's "name", or a prompt when
                // no session is active. Each tap on the trailing button inverts sessionPicker122.
                ListItem(
                    headlineContent = { Text(tr("ČE RIBARIŠ, KLIKNI TU")) },
                    supportingContent = {
                        Text(if (session122.value == null) "Uporabi obstoječo ali izklopi novo" else "Aktivna: ${str(session122.value, "name")}")
                    },
                    trailingContent = { TextButton(onClick = { sessionPicker122.value = !sessionPicker122.value }) { Text(tr("Seja")) } },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Only sessions at the selected lake, or all of them when no lake is selected
            val list = sessions122.value.filter { selected -> lake.value?.let { str(selected, "lake_id") == it.id.toString() } ?: true }
            // Rows are compared with the active session by their "id" strings. For example, with
            // session "7" active, that row calls V1Dashboard331 and every other row passes its own
            // JSON object to V1Dashboard336.
            items(list.size) { index -> val s = list[index]; ListItem(headlineContent = { Text(str(s, "name")) }, supportingContent = { Text("JEZERO: ${str(s, "lake_name")}") }, trailingContent = { if (str(s, "id") == str(session122.value, "id")) TextButton(onClick = { V1Dashboard331(session122, sessionPicker122) }) { Text(tr("Izklopi izbrano")) } else TextButton(onClick = { V1Dashboard336(lake, lakes, newLake, lat, lon, weather, catchDay122, catchTime122, session122, sessionPicker122, s) }) { Text(tr("Vklopi")) } }, modifier = Modifier.fillMaxWidth()) }
    }
}

/**
 * Switches the active session off and closes the picker (also the "Prekliči ribolov" row's action).
 */
internal fun V1Dashboard331(session122: MutableState<JsonObject?>, sessionPicker122: MutableState<Boolean>) {
    // Lake, coordinates, date and time keep the values last copied from a session. Only the
    // session and the picker flag are reset.
    session122.value = null
    sessionPicker122.value = false
}

/**
 * Makes s the active session (also a V1DashboardChoiceItem row's action): its lake, coordinates and date,
 * and a time by period (night_before 01:00, night_after 22:00, else 12:00). Weather is cleared
 * because the coordinates change.
 */
internal fun V1Dashboard336(
    lake: MutableState<Lake?>,
    lakes: MutableState<List<Lake>>,
    newLake: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    weather: MutableState<ContextData?>,
    catchDay122: MutableState<String>,
    catchTime122: MutableState<String>,
    session122: MutableState<JsonObject?>,
    sessionPicker122: MutableState<Boolean>,
    s: JsonObject
) {
    session122.value = s
    // The lake is matched by comparing Lake.id as a string with "lake_id". If no lake in lakes
    // matches, lake becomes null and the next line sets newLake to an empty string.
    lake.value = lakes.value.firstOrNull { it.id.toString() == s.str("lake_id") }
    newLake.value = lake.value?.name.orEmpty()
    lat.value = s.str("latitude")
    lon.value = s.str("longitude")
    weather.value = null
    catchDay122.value = s.str("session_date")
    // A period of "night_after" gives "22:00". Any value other than the two listed gives "12:00".
    catchTime122.value = when (s.str("period")) {
        "night_before" -> "01:00"
        "night_after" -> "22:00"
        else -> "12:00"
    }
    // The picker is closed only after every form field has been filled from s.
    sessionPicker122.value = false
}
