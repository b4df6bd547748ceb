/*
 * Provides a lake picker inside a column, driven entirely by MutableState objects the caller owns.
 * Typing in the text field reopens the result list and clears the chosen lake along with
 * candidates, chosen and confirmed. Clicking a filtered result sets the lake, copies its name into
 * the field and closes the list. The error flag and the supporting hint both come from
 * validationRequested134State combined with a null lake. A status line below the field shows
 * either the chosen lake or a prompt to pick one.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.JournalSectionContent(
    newLakeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    validationRequested134State: MutableState<Boolean>,
    lakeState: MutableState<Lake?>,
    expandedState: MutableState<Boolean>,
    candidatesState: MutableState<List<Candidate>>,
    chosenState: MutableState<Candidate?>,
    confirmedState: MutableState<Boolean>,
    lakesState: MutableState<List<Lake>>,
) {
    val newLake = newLakeState.value
    // While busyState is true, both the text field and every result button are disabled.
    val enabled = !busyState.value
    // For example, validation requested with lake null gives true, and choosing any lake turns it
    // false on the next recomposition.
    val showLakeError = validationRequested134State.value && lakeState.value == null

    OutlinedTextField(
        newLake,
        { query ->
            // Typing a new query drops the current lake selection and everything derived from it.
            newLakeState.value = query
            expandedState.value = true
            lakeState.value = null
            candidatesState.value = emptyList()
            chosenState.value = null
            confirmedState.value = false
        },
        Modifier.fillMaxWidth(),
        enabled,
        readOnly = false,
        label = {
            Text(tr("Jezero / ribnik (obvezno 1/3–4)"))
        },
        placeholder = {
            Text(tr("Vpiši in izberi iz rezultatov"))
        },
        supportingText = {
            JournalSupportingText(
                validationRequested134State,
                lakeState,
            )
        },
        isError = showLakeError,
        singleLine = true,
    )
    // After a selection expandedState is false, so the list stays hidden even though the field now
    // holds a non-blank name, until the next keystroke reopens it.
    if (expandedState.value && newLake.isNotBlank()) {
        // The filter runs over the whole lakesState list on every recomposition of this block.
        val filtered = matchingLakes(lakesState.value, newLake)
        if (filtered.isEmpty()) {
            Text(tr("Ni zadetkov. Izberi drugo ime iz obstoječega kataloga."))
        } else {
            Text(
                tr("Zadetki") + ": " + filtered.size,
                style = MaterialTheme.typography.labelMedium,
            )
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 240.dp)
            ) {
                // Rows are keyed by lake id, so ids must be unique within the filtered list,
                // because LazyColumn rejects duplicate keys.
                items(filtered.size, key = { filtered[it].id }) { index ->
                    val lake = filtered[index]
                    TextButton(
                        {
                            // Choosing a lake resets candidates, chosen and confirmed, just as
                            // typing does, so nothing derived from an earlier lake survives.
                            lakeState.value = lake
                            // This write bypasses the field's onValueChange, so expandedState is
                            // not set back to true.
                            newLakeState.value = lake.name
                            expandedState.value = false
                            candidatesState.value = emptyList()
                            chosenState.value = null
                            confirmedState.value = false
                        },
                        Modifier.fillMaxWidth(),
                        enabled,
                    ) {
                        LakeButtonLabel(lake)
                    }
                }
            }
        }
    }
    // Copying to a local lets the null check smart-cast, which a MutableState property read does
    // not allow.
    val lake2 = lakeState.value
    if (lake2 != null) {
        Text(
            tr("Izbrano") + ": " + lake2.name,
            color = MaterialTheme.colorScheme.primary,
        )
    } else {
        Text(
            tr("Za nadaljevanje izberi vodno telo med zadetki. Lastnih vod ni mogoče dodati."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// The lake hint follows showLakeError above: it shows only after validation was requested while no
// lake is chosen.
@Composable
private fun JournalSupportingText(
    validationRequested134State: MutableState<Boolean>,
    lakeState: MutableState<Lake?>,
) {
    // This repeats the showLakeError condition from the same two states, so the hint and the error
    // outline appear together.
    if (validationRequested134State.value && lakeState.value == null) Text(tr("Izberi vodo"))
}

@Composable
private fun RowScope.LakeButtonLabel(lake: Lake) {
    Text(lake.name)
}

// Every word of the query must occur in the lake name, ignoring case and diacritics.
private fun matchingLakes(lakes: List<Lake>, query: String): List<Lake> =
    lakes.filter { smartMatch1225(it.name, query) }
