/*
 * Renders a text field for the species. Each edit goes through change cut to 80 characters, and
 * the field shows species, so the caller must store the value.
 */
package si.fenvania.app

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class EditCatchSpeciesField(private val species: MutableState<String>) {
    @Composable
    operator fun invoke(
        fieldModifier: Modifier,
        change: (String) -> Unit,
    ) {
        OutlinedTextField(
            species.value,
            { change(it.take(80)) },
            fieldModifier,
            label = { Text(tr("Vrsta")) },
        )
    }
}
