/*
 * Holds two shared RowScope lambdas, each emitting one Text from tr's result, for reuse as
 * Row-based slot content such as buttons.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$LocationGateKt` {
    
    internal val `lambda$1677812464`: @Composable RowScope.() -> Unit = {
        Text(tr("Vključi lokacijo"))
    }
    
    internal val `lambda$2098774676`: @Composable RowScope.() -> Unit = {
        Text(tr("Opusti"))
    }
}
