package si.fenvania.app

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

private val editButtonLabel: @Composable RowScope.() -> Unit = { Text(tr("Uredi")) }

private val calendarButtonLabel: @Composable RowScope.() -> Unit = { Text(tr("V koledar")) }

@Composable
fun FlowRowScope.ActionRowContent(
    p: JsonObject,
    context: Context,
    editing: MutableState<JsonObject?>,
    editor: MutableState<String>,
    status: MutableState<String>
) {
    // Sets the plan being edited, then selects the "plans" editor.
    TextButton(onClick = {
        editing.value = p
        editor.value = "plans"
    }, content = editButtonLabel)
    TextButton(onClick = {
        // Opens the calendar insert screen with a one-hour event, defaulting to 07:00 when no time is set
        try {
            // An unparseable date or time throws and is reported through status instead of
            // crashing.
            val date = LocalDate.parse(str(p, "date"))
            val t = str(p, "time")
            val time = LocalTime.parse(t.ifBlank { "07:00" })
            // The date and time are read as local time in fishingZone, then converted to epoch
            // milliseconds for the calendar extras.
            val start = LocalDateTime.of(date, time).atZone(fishingZone).toInstant().toEpochMilli()
            context.startActivity(
                Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, tr("Ribolov") + " · " + str(p, "water"))
                    .putExtra(CalendarContract.Events.DESCRIPTION, str(p, "checklist"))
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + 3600000)
                    .putExtra(CalendarContract.Events.HAS_ALARM, true)
            )
        } catch (_: Throwable) {
            // Also covers there being no app able to handle the insert intent.
            status.value = "Koledarja ni mogoče odpreti."
        }
    }, content = calendarButtonLabel)
}
