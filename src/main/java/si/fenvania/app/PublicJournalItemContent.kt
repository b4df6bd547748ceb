/*
 * Shows the filter controls and the loading status above a lazy list of public journal rows.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.google.gson.JsonObject

/**
 * Species options come from the loaded rows, one per row with duplicates kept, and blank species
 * use the placeholder text. Picking a filter writes it back into filter.
 */
@Composable private fun LazyItemScope.PublicJournalIntro(filter: MutableState<JournalFilter1222>, waters: MutableState<List<Lake>>, rows: MutableState<List<JsonObject>>, status: MutableState<String>, busy: MutableState<Boolean>) {
    val current = filter.value; val names = waters.value.map { it.name }; val species = rows.value.map { it.str("fish_species").ifBlank { "Vrsta ni vpisana" } }
    Filter1222(current, false, names, species, advanced = false, dimmed = true) { filter.value = it }
    // The status text goes through tr before display. The progress bar shows only while busy is
    // true.
    Text(tr(status.value)); if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
}
