/*
 * Builds one scrollable column of journal extra fields, all backed by MutableState the caller
 * owns, so each edit writes straight back to the caller. Saved gear presets from the "gear" rows
 * of notes' "document" object appear as buttons that fill the gear field. The fishing method
 * choice and the collapsible conditions inputs render only while planner.available is true. The
 * status value is passed through tr and shown last.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

@Composable
internal fun JournalExtrasFields(
    bait: MutableState<String>,
    gear: MutableState<String>,
    planner: Planner134Controller,
    method: MutableState<String>,
    conditions: MutableState<Boolean>,
    wind: MutableState<String>,
    waterTemp: MutableState<String>,
    level: MutableState<String>,
    notes: MutableState<JsonObject>,
    details: MutableState<List<JsonObject>>,
    status: MutableState<String>,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each edit keeps only the first 500 characters, so longer pasted text is cut off rather
        // than rejected.
        OutlinedTextField(bait.value, { bait.value = it.take(500) }, label = { Text(tr("Vaba")) })
        // Saved gear presets fill the gear field with their non-blank parts
        for (element in rows(notes.value.getAsJsonObject("document"), "gear")) {
            // Tapping a preset replaces the gear text with its name, rod, line, hook and rig
            // values in that order, blanks dropped, joined by " · "; for example, name "Feeder"
            // and hook "12" with the rest blank gives "Feeder · 12".
            TextButton(onClick = {
                gear.value = listOf("name", "rod", "line", "hook", "rig")
                    .map { str(element.asJsonObject, it) }
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            }) {
                Text(str(element.asJsonObject, "name"))
            }
        }
        OutlinedTextField(gear.value, { gear.value = it.take(2000) }, label = { Text(tr("Oprema")) })
        if (planner.available) {
            // The fixed fishingMethods134 entries come first, then each loaded detail's
            // "fishing_method"; blanks are removed but duplicates are kept.
            val methods = (fishingMethods134 + details.value.map { str(it, "fishing_method") })
                .filter { it.isNotBlank() }
            JournalChoice134(method.value, "Način ribolova", methods, allowCustom = true) { method.value = it }
            // Hiding the conditions section only stops drawing the wind, water temperature and
            // level fields; their values stay set.
            TextButton(onClick = { conditions.value = !conditions.value }) {
                Text(tr("Razmere"))
            }
            if (conditions.value) {
                OutlinedTextField(wind.value, { wind.value = it.take(200) }, label = { Text(tr("Veter")) })
                OutlinedTextField(waterTemp.value, { waterTemp.value = it }, label = { Text(tr("Temperatura vode")) })
                OutlinedTextField(level.value, { level.value = it.take(200) }, label = { Text(tr("Vodostaj")) })
            }
        }
        Text(tr(status.value))
    }
}
