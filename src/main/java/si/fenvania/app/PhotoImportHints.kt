/*
 * Holds two private RowScope content lambdas, each drawing one Text with its string passed through
 * tr.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val useVerifiedDataLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Uporabi preverjene podatke"))
}

private val skipLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Preskoči"))
}
