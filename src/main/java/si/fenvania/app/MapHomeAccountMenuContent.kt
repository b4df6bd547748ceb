/*
 * Shows the account menu as two full-width buttons, one for account editing and one for logout.
 * Each button passes exits134.request a block that first sets accountMenu131 to false and then
 * runs its action. The click lambdas are remembered with the coordinator and the action as keys,
 * so recomposition keeps the same lambda until one of those changes.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MapHomeAccountMenuContent(
    exits134: ExitCoordinator134,
    onAccount: (() -> Unit)?,
    logout: () -> Unit,
    accountMenu131: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The trailing Unit gives the lambda the () -> Unit type that onClick expects. A null
        // onAccount still hands request a block that closes the menu.
        val account = remember(exits134, onAccount) { { exits134.request { accountMenu131.value = false; onAccount?.invoke() }; Unit } }
        OutlinedButton(onClick = account, modifier = Modifier.fillMaxWidth()) { Text(tr("Urejanje računa")) }

        val logoutCallback = remember(exits134, logout) { { exits134.request { accountMenu131.value = false; logout() }; Unit } }
        OutlinedButton(onClick = logoutCallback, modifier = Modifier.fillMaxWidth()) { Text(tr("Odjava")) }
    }
}
