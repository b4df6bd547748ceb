/*
 * Renders a scrollable trip-planning form whose fields read from and write back to MutableState
 * holders owned by the caller. Every draft edit replaces the whole PlanDraft134 through copy, so
 * Compose sees a new value and recomposes. The busy flag disables every input while it is true. A
 * non-blank status message is shown under the fields.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The class keeps no state of its own, so each call of invoke reads whatever the caller's holders
 * contain at that moment.
 */
internal class JournalPlanner134Content(
    private val draft: MutableState<PlanDraft134>,
    private val waters: MutableState<List<Lake>>,
    private val favorites: MutableState<List<Int>>,
    private val recent: MutableState<List<Int>>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Reading .value during composition subscribes this column to these states, so any
            // later write to them triggers recomposition.
            val currentWaters = waters.value
            val currentDraft = draft.value
            PlannerWater134(
                waters = currentWaters,
                favorites = favorites.value,
                recent = recent.value,
                selected = currentDraft.lakeId,
                enabled = !busy.value,
                onSelect = { selectedLakeId ->
                    draft.value = draft.value.copy(lakeId = selectedLakeId)
                },
            )

            // Only this callback adjusts the other date; the end-date callback stores its value
            // without comparing it to the start date.
            JournalDate134(
                value = draft.value.startDate,
                label = "Začetni datum",
                enabled = !busy.value,
                onChange = { startDate ->
                    // Končni datum ne sme biti pred začetnim.
                    val endDate = if (draft.value.endDate < startDate) startDate else draft.value.endDate
                    draft.value = draft.value.copy(startDate = startDate, endDate = endDate)
                },
            )
            JournalTime134(
                value = draft.value.startTime,
                label = "Začetna ura",
                enabled = !busy.value,
                onChange = { startTime -> draft.value = draft.value.copy(startTime = startTime) },
            )
            JournalDate134(
                value = draft.value.endDate,
                label = "Končni datum",
                enabled = !busy.value,
                onChange = { endDate -> draft.value = draft.value.copy(endDate = endDate) },
            )
            JournalTime134(
                value = draft.value.endTime,
                label = "Končna ura",
                enabled = !busy.value,
                onChange = { endTime -> draft.value = draft.value.copy(endTime = endTime) },
            )
            // take(5000) keeps only the first 5000 characters, so pasting 5200 characters stores
            // 5000 and the field shows the shortened text.
            OutlinedTextField(
                value = draft.value.note,
                onValueChange = { note -> draft.value = draft.value.copy(note = note.take(5000)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text(tr("Opomba")) },
            )


            // The stored status is passed through tr before display, and a blank status renders no
            // Text at all.
            val currentStatus = status.value
            if (currentStatus.isNotBlank()) Text(tr(currentStatus))
        }
    }
}
