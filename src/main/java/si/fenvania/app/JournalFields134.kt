/*
 * Provides Compose form fields for a fishing journal entry: a date picker, a time picker and a
 * searchable choice dialog. None of them holds the value; each shows the value it is given and
 * reports the user's pick as a string through onChange. Dates travel as ISO yyyy-MM-dd text and
 * times as HH:mm text. tripInstant134 joins a day and a time of that form into a local date-time,
 * checks it against fishingZone, then passes it on to catchInstant122. catchSuggestions134 builds
 * suggestion lists from past catch rows.
 */
package si.fenvania.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

/**
 * Preset methods, added after the history only when method suggestions are asked for.
 */
val fishingMethods134 = listOf("Krapolov", "Vijačenje", "Muharjenje", "Plovčarjenje", "Talni ribolov", "Drugo")

/**
 * Reads fishing_method when method is true, else bait, trims each value and takes the first 100
 * non-blank ones. Presets go after history, so they appear only while history leaves room under
 * the cap of 30. distinct is case-sensitive, so "Krapolov" and "krapolov" both stay.
 */
fun catchSuggestions134(rows: List<CatchItem>, method: Boolean = false): List<String> =
    (rows.mapNotNull { if (method) it.fishing_method else it.bait }.map { it.trim() }.filter { it.isNotBlank() }.take(100) +
        (if (method) fishingMethods134 else emptyList())).distinct().take(30)

@Composable
fun JournalDate134(value: String, label: String, enabled: Boolean = true, onChange: (String) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank or unparsable value opens the picker on today's date in fishingZone. The
        // platform picker counts months from 0, so the month is shifted both ways: March goes in
        // as 2, and a returned 2 becomes 3. The result is ISO text from LocalDate.toString.
        OutlinedButton(onClick = {
            val date = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now(fishingZone))
            DatePickerDialog(context, { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).toString()) }, date.year, date.monthValue - 1, date.dayOfMonth).show()
        }, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text("${tr(label)}: ${value.ifBlank { tr("Izberi datum") }}") }
        TextButton(onClick = { onChange(today122()) }, enabled = enabled) { Text(tr("Danes")) }
    }
}

@Composable
fun JournalTime134(value: String, label: String, enabled: Boolean = true, onChange: (String) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank or unparsable value falls back to the current time in fishingZone. The picker
        // runs in 24-hour mode, and Locale.ROOT keeps the digits ASCII, so 9:05 comes back as
        // "09:05".
        OutlinedButton(onClick = {
            val time = runCatching { LocalTime.parse(value) }.getOrDefault(LocalTime.now(fishingZone))
            TimePickerDialog(context, { _, hour, minute -> onChange(String.format(Locale.ROOT, "%02d:%02d", hour, minute)) }, time.hour, time.minute, true).show()
        }, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text("${tr(label)}: $value") }
        // Dropping seconds and nanos makes LocalTime.toString print only hours and minutes, so
        // 14:30:00 becomes "14:30", the same form the picker produces.
        TextButton(onClick = { onChange(LocalTime.now(fishingZone).withSecond(0).withNano(0).toString()) }, enabled = enabled) { Text(tr("Zdaj")) }
    }
}

@Composable
fun JournalChoice134(
    value: String,
    label: String,
    choices: List<String>,
    allowEmpty: Boolean = true,
    enabled: Boolean = true,
    translateChoices: Boolean = false,
    allowCustom: Boolean = false,
    onChange: (String) -> Unit
) {
    // Dialog visibility and search text survive recomposition. Opening the dialog always clears
    // the previous search.
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    OutlinedButton(onClick = { query = ""; open = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        val shown = value.ifBlank { tr("Izberi") }
        Text("${tr(label)}: ${if (translateChoices) tr(shown) else shown}")
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text(tr("Zapri")) } },
            title = { Text(tr(label)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Išči")) }, singleLine = true)
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        if (allowEmpty) {
                            // Picking "Brez" stores an empty string, which the button then shows
                            // as unset.
                            item { TextButton(onClick = { onChange(""); open = false }) { Text(tr("Brez")) } }
                        }
                        // With allowCustom the typed text can be chosen too, when no choice is that text.
                        if (allowCustom && query.isNotBlank() && choices.none { it.equals(query.trim(), ignoreCase = true) }) {
                            item { TextButton(onClick = { onChange(query.trim()); open = false }) { Text(query.trim()) } }
                        }
                        // Filter on the text the user sees, so translated choices match translated queries.
                        items(choices.distinct().filter { (if (translateChoices) tr(it) else it).contains(query, ignoreCase = true) }) { choice ->
                            TextButton(onClick = { onChange(choice); open = false }) { Text(if (translateChoices) tr(choice) else choice) }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Returns null when both fields are blank. require throws IllegalArgumentException when only one
 * field is filled, or when a changed time falls in a clock overlap. The time must be ISO text, so
 * "07:30" parses.
 */
fun tripInstant134(day: String, time: String, original: String?): String? {
    require(day.isBlank() == time.isBlank()) { "Vnesi datum in čas ali pusti obe polji prazni." }
    if (day.isBlank()) return null
    val local = LocalDateTime.parse("${day}T$time")
    // An unchanged minute keeps the original instant, even when the local time is ambiguous.
    val kept = original?.takeIf { it.isNotBlank() }
    // The stored original is parsed as an ISO instant, viewed in fishingZone and cut to the minute
    // before it is compared with the entered local time.
    if (kept != null && Instant.parse(kept).atZone(fishingZone).toLocalDateTime().withSecond(0).withNano(0) == local) {
        return catchInstant122(day, time, null, original?.takeIf { it.isNotBlank() })
    }
    // getValidOffsets returns two offsets in a fall-back overlap, where one local minute occurs
    // twice; it returns one in a normal hour and zero in a spring-forward gap. Only the overlap is
    // rejected.
    require(fishingZone.rules.getValidOffsets(local).size <= 1) { "Ta čas se ponovi ob premiku ure. Izberi nedvoumen čas." }
    return catchInstant122(day, time, null, original?.takeIf { it.isNotBlank() })
}
