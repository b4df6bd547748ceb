/*
 * Keeps a history of chosen waters for each saved connection and shows it as a tappable, clearable
 * panel. rememberSearchHistory134 builds a store from the saved host and account.
 * RecentWaterSearches134 matches that store's rows against the current waters before drawing them.
 * Tapping a row records it in the store and then passes the water to onSelect. recentSearches134
 * separately merges an optional new entry into a list of rows.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Puts the new entry first, drops invalid rows, keeps one row per id and at most eight rows.
internal fun recentSearches134(rows: List<WaterSearch134>, entry: WaterSearch134? = null): List<WaterSearch134> =
    (listOfNotNull(entry) + rows)
        .filter { it.id.isNotBlank() && it.id.length <= 2048 && it.query.isNotBlank() && it.query.length <= 120 }
        .map { it.copy(query = it.query.trim()) }
        .distinctBy { it.id }
        .take(8)

@Composable
internal fun rememberSearchHistory134(context: Context): SearchHistoryStore134 {
    val preferences = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
    val host = preferences.getString("address", "").orEmpty()
    val account = preferences.getString("account", "").orEmpty()
    // The account is lowercased so that the same account in different letter case maps to one
    // history, while the host is kept exactly as stored.
    val identity = "$host|${account.lowercase()}"
    // Because the store is keyed on identity, changing the host or account creates a new store,
    // and an unchanged identity reuses the existing instance across recompositions.
    return remember(identity) {
        // The preferences file name is built from a digest of the identity rather than from the
        // raw host and account text.
        val namespace = DiskCache1224.digest(identity)
        SearchHistoryStore134(context.getSharedPreferences("rd-water-search134-$namespace", Context.MODE_PRIVATE))
    }
}

@Composable
internal fun RecentWaterSearches134(
    history: SearchHistoryStore134,
    waters: List<MapWater>,
    onSelect: (MapWater) -> Unit
) {
    // The id lookup map is rebuilt only when the waters list changes, not on every recomposition.
    val waterById = remember(waters) { waters.associateBy(MapWater::id) }
    // History ids with no matching water are skipped and the store's order is kept. For example,
    // rows a, x, b with waters a and b show a then b.
    val rows = history.rows.mapNotNull { waterById[it.id] }
    // When no history row matches a water, the whole panel, including the clear button, is not
    // drawn.
    if (rows.isEmpty()) return
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, tonalElevation = 4.dp) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(tr("Nedavna iskanja"), modifier = Modifier.weight(1f).padding(vertical = 12.dp), style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = { history.clear() }) { Text(tr("Počisti")) }
            }
            // The height is capped at 180 dp, so longer histories scroll inside the panel instead
            // of pushing other content down.
            LazyColumn(modifier = Modifier.heightIn(max = 180.dp)) {
                items(rows, key = { it.id }) { water ->
                    Column(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The selection is written to the history before onSelect runs.
                            history.remember(water.id, "")
                            onSelect(water)
                        }.padding(horizontal = 12.dp, vertical = 10.dp)
                    ) { Text(water.name, style = MaterialTheme.typography.bodyMedium); Text(water.manager, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
