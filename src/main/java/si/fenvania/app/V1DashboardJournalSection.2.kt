/*
 * Renders the catch-journal part of a dashboard column: a session button, a date and time row, an
 * optional error line, and details of the chosen session. Every value lives in MutableState owned
 * by the caller, so this function only reads and writes it and recomposes when it changes. Editing
 * the date or time marks the time as edited and clears the error. Session details appear only
 * while session122 holds an object.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.V1DashboardJournalSection(
    busy: MutableState<Boolean>,
    sessionPicker122: MutableState<Boolean>,
    session122: MutableState<JsonObject?>,
    catchDay122: MutableState<String>,
    timeEdited135: MutableState<Boolean>,
    catchTimeError134: MutableState<String>,
    catchTime122: MutableState<String>
) {
    // Pressing the button only sets the shared picker flag, which the caller reads to show the
    // picker; it is disabled while busy is true.
    OutlinedButton(
        onClick = { sessionPicker122.value = true },
        enabled = !busy.value
    ) {
        SessionButtonLabel(session122)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both boxes use weight 1f, so the date and time fields each take half of the row width
        // left after the 8 dp gap.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            JournalDate134(
                catchDay122.value,
                "Datum ulova"
            ) {
                // A date change marks the time as edited and clears any error, so an old message
                // vanishes as soon as the user edits; this section never sets an error itself.
                timeEdited135.value = true
                catchDay122.value = it
                catchTimeError134.value = ""
            }
        }
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            JournalTime134(
                catchTime122.value,
                "Čas ulova (Slovenija)"
            ) {
                // Same handling as the date field, so either edit gives the same state.
                timeEdited135.value = true
                catchTime122.value = it
                catchTimeError134.value = ""
            }
        }
    }
    // A blank error shows nothing; the error semantics let accessibility services report the text
    // as an error.
    if (catchTimeError134.value.isNotBlank()) {
        Text(
            tr(catchTimeError134.value),
            modifier = Modifier.semantics { error(tr(catchTimeError134.value)) },
            color = MaterialTheme.colorScheme.error
        )
    }
    if (session122.value != null) {
        val last = session122.value!!
        // A saved session with valid coordinates supplies location and weather for the catch.
        val visitWeatherUsesRecordedData = validCoordinateInput134(str(last, "latitude"), true) && validCoordinateInput134(str(last, "longitude"), false)
        // Which hint appears depends on both coordinates passing validation; if either fails, the
        // second hint asks for the location of the past visit.
        val last1 = if (visitWeatherUsesRecordedData) "Uporabijo se lokacija, vreme in podatki shranjenega lovnega dne. Trenutni GPS in vreme se ne uporabita." else "Za pretekli obisk vnesi takratno lokacijo. Naknadni ulov jo bo prevzel skupaj s shranjenim vremenom."
        Text(tr(last1))
        // Weather notes and other details are shown as stored, without the tr call used for the
        // hint.
        Text(str(session122.value!!, "weather_notes"))
        Text(str(session122.value!!, "other_details"))
    }
}
