/*
 * Renders a scrollable form for editing an existing catch, where every field reads and writes a
 * MutableState owned by the caller. Each editable value is wrapped in FieldUndo134 with its
 * current value, label, setter and input content. Below those come suggestion choices built from
 * recent catches, the session selector and two visibility toggles. Pressing save launches
 * saveEditedCatch1222 with all the holders; that routine receives busy and status, and while busy
 * is true both buttons are disabled.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing here is remembered locally, so edits land directly in the caller's holders and are what
 * the save routine later reads.
 */
@Composable
internal fun EditCatchSection(
    item: CatchItem,
    date: MutableState<String>,
    time: MutableState<String>,
    species: MutableState<String>,
    weight: MutableState<String>,
    length: MutableState<String>,
    bait: MutableState<String>,
    method: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    publish: MutableState<Boolean>,
    exactLocation: MutableState<Boolean>,
    selectedSession: MutableState<String>,
    selectorExpanded: MutableState<Boolean>,
    sessions: List<JsonObject>,
    lureUndo: MutableState<Pair<Map<String, Any?>, String>?>,
    recent: List<CatchItem>,
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    onSaved: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(tr("Uredi ulov"), style = MaterialTheme.typography.titleLarge)
            FieldUndo134(species.value, "Vrsta ribe", { species.value = it }) { speciesContent(species) }
            FieldUndo134(weight.value, "Teža (kg)", { weight.value = it }) { weightContent(weight) }
            FieldUndo134(length.value, "Dolžina (cm)", { length.value = it }) { lengthContent(length) }
            FieldUndo134(bait.value, "Vaba (neobvezno)", { bait.value = it }) { baitContent(bait) }
            FieldUndo134(method.value, "Način ribolova (neobvezno)", { method.value = it }) { methodContent(method) }
            // Recent baits are offered only when earlier catches have any.
            if (catchSuggestions134(recent).isNotEmpty()) JournalChoice134(bait.value, "Nedavne vabe", catchSuggestions134(recent), false, onChange = { bait.value = it })
            // Unlike the bait choice, this one is shown even when no suggestions exist, and it
            // passes true to catchSuggestions134 to get the method list rather than baits.
            JournalChoice134(method.value, "Način ribolova", catchSuggestions134(recent, true), false, false, true, onChange = { method.value = it })
            FieldUndo134(date.value, "Datum", { date.value = it }) { dateContent(date) }
            FieldUndo134(time.value, "Čas (Slovenija)", { time.value = it }) { timeContent(time) }
            // The current item goes to the selector along with the loaded sessions and the shared
            // expanded flag.
            FieldUndo134(selectedSession.value, "Lovni dan / noč", { selectedSession.value = it }) { lureDayContent(sessions, selectorExpanded, selectedSession, item) }
            // Booleans travel through the wrapper as text: true becomes "true", and toBoolean maps
            // only "true", in any letter case, back to true, so any other string sets false.
            FieldUndo134(publish.value.toString(), "Vidnost", { publish.value = it.toBoolean() }) { publishContent(publish) }
            FieldUndo134(exactLocation.value.toString(), "Dovoli javni prikaz točne lokacije", { exactLocation.value = it.toBoolean() }) { exactLocationContent(exactLocation) }
            Text(tr("Popravi se isti zapis v osebni in javni evidenci. Anonimnost ostane enaka. Lokacija in vreme se prevzameta iz izbranega lovnega dne."))
            // Status text is written by the save routine and translated on each recomposition.
            Text(tr(status.value))
            // Saving runs as a coroutine in the caller's scope.
            AppButton13(onClick = { scope.launch { saveEditedCatch1222(sessions, item, service, auth, onSaved, busy, selectedSession, species, weight, length, date, time, bait, method, publish, exactLocation, lureUndo, status) } }, enabled = !busy.value) { Text(tr("Shrani")) }
            // Cancel stays disabled during a save, so the form cannot be left while the launched
            // coroutine is still running.
            TextButton(onClick = onCancel, enabled = !busy.value) { Text(tr("Prekliči")) }
    }
}
