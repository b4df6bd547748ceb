/*
 * Shows a scrolling form that edits one fishing day (water, date, period, weather, other details
 * and notes) and saves it through service.saveFishingSessionBody. The fields are seeded from
 * session when given, otherwise from template. Pressing save sets busy, which disables every
 * button. It then sends the fields in a coroutine and calls onSaved on success, or shows the
 * exception's message on failure. busy is cleared after either outcome.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Full-screen editor of one fishing day (a row of rd_fishing_sessions): water, date, period and notes.
 * A null session saves a new day; template fills the fields of a new day from another one.
 */
@Composable
fun SessionEditor122(
    service: SupabaseApi,
    context: Context,
    auth: String,
    lakes: List<Lake>,
    session: JsonObject?,
    date: String,
    template: JsonObject?,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    // session wins over template, so a template only seeds the fields when no existing day is
    // edited. Saving still passes the id from session alone, so a template-filled day is always
    // saved without an id.
    val source = session ?: template
    val scope = rememberCoroutineScope()
    // Each field state is keyed on source, so passing a different session or template rebuilds
    // these states and drops unsaved edits. lakeId holds the id as text, matching the comparison
    // with lake.id.toString() below.
    val lakeId = remember(source) { mutableStateOf(str(source, "lake_id")) }
    // The date is keyed on date instead of source. A blank date, as for a new day, falls back to
    // today122().
    val day = remember(date) { mutableStateOf(date.ifBlank { today122() }) }
    // A source with no period, or no source at all, starts on "day", the first of the three keys
    // offered below.
    val period = remember(source) { mutableStateOf(str(source, "period").ifBlank { "day" }) }
    val weather = remember(source) { mutableStateOf(str(source, "weather_notes")) }
    val other = remember(source) { mutableStateOf(str(source, "other_details")) }
    val notes = remember(source) { mutableStateOf(str(source, "notes")) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(session?.let { sessionLabel122(it) } ?: tr("Nov lovni dan"))
        // The water is picked from the saved lakes; the chosen one is marked.
        lakes.forEach { lake ->
            TextButton({ lakeId.value = lake.id.toString() }, enabled = !busy.value) {
                // A water is marked with a check only when its id, as text, equals lakeId. With an
                // empty lakeId no water is marked.
                Text((if (lakeId.value == lake.id.toString()) "✓ " else "") + lake.name)
            }
        }
        OutlinedTextField(day.value, { day.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Datum (LLLL-MM-DD)")) }, singleLine = true)
        ActionRow134 {
            listOf("day" to "Lovni dan", "night_before" to "Noč pred datumom", "night_after" to "Noč po datumu").forEach { (key, label) ->
                TextButton({ period.value = key }, enabled = !busy.value) { Text((if (period.value == key) "✓ " else "") + tr(label)) }
            }
        }
        OutlinedTextField(weather.value, { weather.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Vreme")) })
        OutlinedTextField(other.value, { other.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Drugo")) })
        OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Opombe")) })
        if (message.value.isNotBlank()) Text(tr(message.value))
        ActionRow134 {
            TextButton(onClose, enabled = !busy.value) { Text(tr("Prekliči")) }
            AppButton13(onClick = {
                busy.value = true
                scope.launch {
                    try {
                        // The id is null when no session was given. The lake id goes through
                        // toIntOrNull, so an empty or non-numeric lakeId is sent as null rather
                        // than failing. The date is trimmed, so " 2024-05-01 " is sent without the
                        // spaces.
                        service.saveFishingSessionBody(
                            session?.let { str(it, "id") },
                            mapOf(
                                "lake_id" to lakeId.value.toIntOrNull(),
                                "session_date" to day.value.trim(),
                                "period" to period.value,
                                "weather_notes" to weather.value,
                                "other_details" to other.value,
                                "notes" to notes.value,
                            ),
                            auth,
                            null,
                        )
                        // onSaved runs only after the call returns without throwing. Any Exception
                        // skips it and puts its message, or an empty string, into message; a blank
                        // message shows no text.
                        onSaved()
                    } catch (e: Exception) {
                        message.value = e.message.orEmpty()
                    }
                    busy.value = false
                }
            }, enabled = !busy.value) { Text(tr("Shrani")) }
        }
    }
}
