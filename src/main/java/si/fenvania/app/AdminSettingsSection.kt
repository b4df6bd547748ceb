/*
 * Lets an admin pick the backend mode with radio buttons bound to a shared RuntimeSettings draft,
 * and shows the home server URL field only in home mode. Each edit stores a modified copy of the
 * draft, and every input is disabled while busy.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ColumnScope.AdminSettingsSection(busy: Boolean, draft: MutableState<RuntimeSettings>) {
    // Izbira zalednega načina: vrednost v nastavitvah in prikazano ime.
    val modes = listOf("supabase" to "Supabase Free", "home" to "Domači strežnik")
    modes.forEach { (value, label) ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A button is selected when backend_mode equals its pair's first value, so a stored
            // value matching neither pair leaves both unselected.
            RadioButton(
                selected = draft.value.backend_mode == value,
                onClick = {
                    draft.value = draft.value.copy(backend_mode = value)
                },
                enabled = !busy,
            )
            Text(tr(label))
        }
    }
    // Switching back to supabase hides this field but leaves home_api_url unchanged in the draft.
    if (draft.value.backend_mode == "home") {
        // Each edit is trimmed before it is stored, so leading and trailing spaces never reach the
        // draft.
        OutlinedTextField(
            value = draft.value.home_api_url,
            onValueChange = {
                draft.value = draft.value.copy(home_api_url = it.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            singleLine = true,
            label = { Text(tr("URL domačega strežnika (prazno = ta izvor)")) },
        )
    }
    Text(
        tr("Baza: trenutni Supabase projekt (Frankfurt). Domači način prestavi API in obdelavo na tvoj strežnik; obstoječa baza, računi in fotografije ostanejo povezani. Selitev v drugo bazo zahteva ločen prenos podatkov."),
        style = MaterialTheme.typography.bodySmall,
    )
}
