/*
 * Holds two private RowScope content lambdas, each drawing one Text with its string passed through
 * tr.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val skipHintsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Preskoči namige"))
}

private val backLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Nazaj"))
}
