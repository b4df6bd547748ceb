package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The help section of account settings: the usage hints again, the admin entry, the account tools
 * (problem report; for admins the reports and the ranking), the backup of the journal and the legal
 * texts. onAdmin is null for accounts that get no admin entry.
 */
@Composable
internal fun ColumnScope.helpSectionContent(
    onAdmin: (() -> Unit)?,
    leave134: (() -> Unit) -> Unit,
    service: SupabaseApi,
    auth: String,
    context: Context,
    admin: MutableState<Boolean>,
    hints: MutableState<Boolean>,
) {
    // Shows the onboarding hints even when they were already seen.
    OutlinedButton(onClick = { hints.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text(tr("Prikaži namige za uporabo"))
    }
    // Leaving goes through leave134, so unsaved edits are confirmed first.
    if (admin.value && onAdmin != null) {
        AppButton13(onClick = { leave134(onAdmin) }, modifier = Modifier.fillMaxWidth()) {
            Text(tr("Administratorske nastavitve"))
        }
    }
    AccountTools1222(service, auth, admin.value)
    JournalBackupTools(service, context, auth, onRestored = {})
    LegalLinks(includeContact = true)
}
