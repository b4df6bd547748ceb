/*
 * Shows the account email as a small, centered label across the full row width, limited to two
 * lines.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.HomeEmailLabel134(accountEmail: String) {
    // With maxLines 2 and Ellipsis, a long email is cut off with an ellipsis instead of making the
    // row taller.
    Text(
        accountEmail,
        Modifier.fillMaxWidth(),
        fontSize = 10.sp,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
