/*
 * Button label whose wording depends on whether an admin callback is supplied.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.ProposeButtonText(onAdmin: (() -> Unit)?) {
    Text(tr(if (onAdmin != null) "Potrdi lokacijo za vse" else "Predlagaj to lokacijo"))
}
