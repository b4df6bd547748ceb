/*
 * Shows a list of matching map waters and reports which one the user taps. Each row shows the
 * water's name and manager and calls the callback held in selectedCallback. When nothing matches,
 * a no-results message appears. At most 20 rows are listed, inside a box that scrolls once it is
 * 180 dp tall.
 */
package si.fenvania.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The callback comes wrapped in State, and each row reads .value only at click time, so a replaced
 * lambda takes effect without rebuilding the cached click handlers.
 */
@Composable
fun MapSuggestionsContent(
    matched: List<MapWater>,
    selectedCallback: State<(MapWater) -> Unit>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The message appears above the list, and the empty LazyColumn is still composed.
        if (matched.isEmpty()) {
            Text(
                text = tr("Ni zadetkov."),
                modifier = Modifier.padding(12.dp)
            )
        }
        LazyColumn(
            modifier = Modifier.heightIn(max = 180.dp)
        ) {
            // Only the first 20 matches are offered as suggestions.
            val visibleMatches = matched.take(20)
            // Rows are keyed by id, so ids must be unique among the visible matches, because
            // LazyColumn rejects duplicate keys.
            items(
                items = visibleMatches,
                key = { it.id }
            ) { water ->
                val clickHandler = remember(selectedCallback, water) {
                    { selectedCallback.value(water) }
                }
                Column(
                    modifier = Modifier
                        .testTag("map-suggestion:${water.id}")
                        .fillMaxWidth()
                        .clickable(onClick = clickHandler)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = water.name,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = water.manager,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
