/*
 * The whole column, symbol and label together, is the click target, added onto the modifier the
 * caller passes in.
 */
package si.fenvania.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// One entry of PrimaryNavigation131: the symbol above its label, in the primary colour when selected.
@Composable
fun MapNavItem1226(label: String, icon: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // An unselected entry tints both texts with onSurfaceVariant.
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, color = color, fontSize = 18.sp)
        // Only the label is translated, and the symbol is drawn as given. A long label wraps to at
        // most two lines.
        Text(tr(label), color = color, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 2)
    }
}
