/*
 * Shows the cache part of the admin settings column: a fixed note, a progress bar and status text,
 * and a save button that passes the current draft to onSave. The button's enabled state combines
 * both busy flags with a check on the backend address.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.AdminSettingsCacheSection(
    busy: Boolean,
    status: String,
    onSave: (RuntimeSettings) -> Unit,
    draft: MutableState<RuntimeSettings>,
    imageBusy: MutableState<Boolean>
) {
    Text(
        tr("Predpomnilnik se prilagodi napravi in sproti čisti. Shranjeni ulovi, fotografije in prijava se pri tem ne izbrišejo."),
        style = MaterialTheme.typography.bodySmall
    )
    if (busy) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    Text(tr(status))
    AppButton13(
        onClick = { onSave(draft.value) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy &&
            !imageBusy.value && (
                draft.value.backend_mode != "home" || draft.value.home_api_url.startsWith("https://")
            )
    ) {
        Text(tr("Shrani nastavitve"))
    }
}
