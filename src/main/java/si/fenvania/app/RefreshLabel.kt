/*
 * Supplies the translated refresh caption for a button's row content.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.refreshLabel() {
    Text(tr("Osveži"))
}
