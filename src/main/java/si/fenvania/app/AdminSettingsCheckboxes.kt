/*
 * Shows two checkbox rows in a column for editing a draft RuntimeSettings, one for
 * satellite_enabled and one for show_flowing_waters, with a small note under the first. Each
 * change replaces draft.value with a copy, so edits go only to the caller's draft state, and all
 * boxes are disabled while busy is true.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
internal fun ColumnScope.AdminSettingsCheckboxes(
    draft: MutableState<RuntimeSettings>,
    busy: Boolean
) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Assigning a new copy, rather than changing fields in place, is what lets the
            // MutableState see the edit and trigger recomposition.
            Checkbox(
                checked = draft.value.satellite_enabled,
                onCheckedChange = { draft.value = draft.value.copy(satellite_enabled = it) },
                enabled = !busy
            )
            Text(tr("Vključi satelitsko podlago"))
        }
        Text(
            tr("Privzeto je ulični zemljevid. Satelitski posnetki Sentinel-2 / EOX so zgodovinski (2016–2017), ne slika v živo."),
            style = MaterialTheme.typography.bodySmall
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = draft.value.show_flowing_waters,
                onCheckedChange = { draft.value = draft.value.copy(show_flowing_waters = it) },
                enabled = !busy
            )
            Text(tr("Na zemljevidu prikaži tudi tekoče vode"))
        }
}
