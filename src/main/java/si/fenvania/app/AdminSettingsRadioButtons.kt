/*
 * Shows a radio group that sets coordinate_set on a draft RuntimeSettings to either "existing" or
 * "reviewed", followed by a small explanatory note, with every button disabled while busy is true.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
internal fun ColumnScope.AdminSettingsRadioButtons(
    draft: MutableState<RuntimeSettings>,
    busy: Boolean
) {
        // Each pair holds the stored value first and its label second; a button is selected only
        // when coordinate_set equals its value, so any other string leaves both unselected.
        listOf(
            "existing" to "Obstoječe koordinate",
            "reviewed" to "Na novo preverjene koordinate"
        ).forEach { (value, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = draft.value.coordinate_set == value,
                    onClick = { draft.value = draft.value.copy(coordinate_set = value) },
                    enabled = !busy
                )
                Text(tr(label))
            }
        }
        Text(
            tr("Oba nabora ostaneta shranjena. Kjer nova lokacija še ni potrjena, se uporabi obstoječa. Izbira velja za splet in APK po osvežitvi nastavitev."),
            style = MaterialTheme.typography.bodySmall
        )
}
