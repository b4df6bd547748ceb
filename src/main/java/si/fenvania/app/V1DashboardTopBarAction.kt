/*
 * Places one text button in the row that calls the supplied close callback when tapped.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.V1DashboardTopBarAction(close: () -> Unit) {
    TextButton(close) {
        Text(tr("Zapri"))
    }
}
