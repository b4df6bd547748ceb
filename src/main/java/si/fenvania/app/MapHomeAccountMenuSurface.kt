/*
 * Wraps the account menu content in a Surface with 16 dp rounded corners and passes all four
 * arguments through unchanged.
 */
package si.fenvania.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun MapHomeAccountMenuSurface(
    exits134: ExitCoordinator134,
    onAccount: (() -> Unit)?,
    logout: () -> Unit,
    accountMenu131: MutableState<Boolean>,
) {
    Surface(
        shape = RoundedCornerShape(16.dp),
    ) {
        // The same MutableState reaches the buttons, so they clear the flag that the caller owns.
        MapHomeAccountMenuContent(
            exits134 = exits134,
            onAccount = onAccount,
            logout = logout,
            accountMenu131 = accountMenu131,
        )
    }
}
