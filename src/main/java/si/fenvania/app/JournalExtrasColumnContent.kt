/*
 * Shows when the active fishing session started and, while a session is active, buttons to record
 * a catch and to ask for the trip to end. The end button only sets confirmEnd to true, so a
 * separate confirmation step does the actual ending. Both buttons are disabled while busy is set.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import java.time.Instant
import java.time.format.DateTimeFormatter

@Composable
fun ColumnScope.JournalExtrasColumnContent(active: JsonObject?, current: JsonObject?, onCatch: (JsonObject) -> Unit, busy: MutableState<Boolean>, confirmEnd: MutableState<Boolean>, status: MutableState<String>) {
    if (active != null) {
        // Falls back to the raw "started_at" value when it can't be parsed
        Text(tr("Ribolov poteka od") + " " + runCatching { DateTimeFormatter.ofPattern("d. M. yyyy HH:mm").withZone(fishingZone).format(Instant.parse(str(active, "started_at"))) }.getOrDefault(str(active, "started_at")))
        if (current != null) {
            // Passes a deep copy marked with "_active134", so the caller's current object is left
            // unchanged.
            OutlinedButton(onClick = remember(onCatch, current) { { onCatch(current.deepCopy().apply { addProperty("_active134", true) }) } }, enabled = !busy.value) { Text(tr("Ujemi vabo ...")) }
        }
        AppButton13(onClick = remember { { confirmEnd.value = true } }, enabled = !busy.value) { Text(tr("Končaj ribolov")) }
    }
    // The status message shows whether or not a session is active.
    if (status.value.isNotBlank()) Text(tr(status.value.orEmpty()))
}
