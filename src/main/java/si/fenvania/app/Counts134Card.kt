/*
 * Lays out one full-width card whose whole area takes the click, with title, subtitle and count
 * stacked in a padded column.
 */
package si.fenvania.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A clickable card with a title and a subtitle; a positive count is shown under them.
@Composable
fun Counts134Card(count: Int, title: String, subtitle: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            // A zero or negative count adds no third line, so the card is shorter. The count
            // appears as bare digits with no label.
            if (count > 0) Text("$count", style = MaterialTheme.typography.labelLarge)
        }
    }
}
