/*
 * Shows end date and end time inputs bound to two mutable states, with the translated status
 * message below them when it is non-blank.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
internal fun DateTimeStatusContent(endDay: MutableState<String>, endTime: MutableState<String>, status: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        JournalDate134(endDay.value, "Končni datum", onChange = { endDay.value = it })
        JournalTime134(endTime.value, "Končna ura", onChange = { endTime.value = it })
        // A blank status adds no empty text line to the column.
        if (status.value.isNotBlank()) Text(tr(status.value))
    }
}
