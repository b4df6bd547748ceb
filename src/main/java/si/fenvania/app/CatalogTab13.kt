/*
 * Shows a searchable catalog of waters and swaps it for a detail view when one water is opened.
 * Rows are filtered by name, manager and fishing categories, then sorted by the parent's sort key
 * and shown as cards in an adaptive grid. The opened water is held as a saved id, and its state
 * object is handed to the card content so a card can set it. While an id matches a row, the column
 * shows the shared water screen, or a plain back button with facts when there is no API. Back
 * clears the opened water before it closes the tab.
 */
package si.fenvania.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Each row pairs a water with a type string shown in its facts; selected is the origin pair used
 * for sorting and for the water's point, and index keys the saved selection.
 */
@Composable
fun CatalogTab13(
    context: Context,
    rows: List<Pair<MapWater, String>>,
    api: SupabaseApi?,
    token: String,
    index: Int = 0,
    selected: Pair<Double, Double>? = null,
    sortKey: String = "name",
    onSortChange: (String) -> Unit = {},
    historyStore: SearchHistoryStore134? = null,
    onWaterPicked: (MapWater) -> Unit = {},
    onClose: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The state object is kept, not only the delegate, because card content gets it and can write
    // the search text.
    val searchTextState = rememberSaveable { mutableStateOf("") }
    var searchText by searchTextState
    var searchFocused by remember { mutableStateOf(false) }
    // Keyed by index, so a new index starts with nothing opened, while a configuration change
    // keeps the open water.
    val selectedWaterIdState = rememberSaveable(index) { mutableStateOf<String?>(null) }
    var selectedWaterId by selectedWaterIdState
    // Looked up on each composition; an id that matches no row gives null, so the search list
    // shows again.
    val selectedEntry = rows.firstOrNull { it.first.id == selectedWaterId }
    // Back first closes an opened water, only then the tab itself.
    BackHandler(enabled = true) {
        if (selectedWaterId != null) selectedWaterId = null else onClose()
    }
    Column(
        modifier = Modifier
            .testTag("catalog-tab")
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TestNotice135()
        PageHeading134(
            title = "Poišči svoj naslednji revir.",
            subtitle = "Katalog vodnih teles in njihovih upravljavcev.",
        )

        if (selectedEntry != null) {
            val facts: (@Composable () -> Unit) = {
                CatalogTab13Facts(context, selectedEntry.first, api, token, selected, selectedEntry.second, onWaterPicked)
            }
            if (api != null) {
                // The key drops the shared screen's remembered state when a different water is
                // opened.
                key(selectedEntry.first.id) {
                    SharedWaterScreen(
                        service = api,
                        context = context,
                        token = token,
                        catalogUrl = selectedEntry.first.sourceUrl,
                        title = selectedEntry.first.name,
                        backLabel = "← Katalog revirjev",
                        onClose = { selectedWaterId = null },
                        content = facts,
                    )
                }
            } else {
                // Without an API there is no shared screen, so this button and the facts stand in
                // for it.
                TextButton(onClick = { selectedWaterId = null }) { Text(tr("← Katalog revirjev")) }
                facts()
            }
            // Ends this composition of the column here, so the search field and grid are not drawn
            // under an opened water.
            return@Column
        }

        val searchFieldShape = RoundedCornerShape(14.dp)
        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it },
            label = { Text(tr("Ime vode ali upravljavec")) },
            leadingIcon = {
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = "Išči vodo po imenu ali upravljavcu",
                )
            },
            singleLine = true,
            shape = searchFieldShape,
            modifier = Modifier
                .testTag("catalog-search")
                .onFocusChanged { searchFocused = it.isFocused }
                .fillMaxWidth(),
        )
        // Recent searches appear only while the field is focused and empty; choosing one clears
        // focus and hides the keyboard before opening the water.
        if (searchText.isBlank() && searchFocused && historyStore != null) {
            RecentWaterSearches134(
                history = historyStore,
                waters = rows.map { it.first },
                onSelect = { water ->
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    selectedWaterId = water.id
                },
            )
        }
        // The sort key is owned by the caller, so a change only takes effect once it passes a new
        // sortKey back.
        WaterOrder134(mode = sortKey, origin = selected, onChange = onSortChange)
        Text(
            tr("Lokacije so predlogi točk. Ribolovni režim, dovolilnice in veljavne meje vedno preveri pri upravljavcu."),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 10.dp),
        )
        val search = searchText
        // Recomputed only when rows, search, sortKey or selected change. Each water is matched on
        // one string; for example name Sava and manager ZRSVN give "Sava ZRSVN" followed by its
        // categories. Sorting works on waters, so the id map turns them back into rows;
        // associateBy keeps the last row for a repeated id.
        val results = remember(rows, search, sortKey, selected) {
            val entryByWaterId = rows.associateBy { it.first.id }
            sortWaters134(
                waters = rows.filter { (w, _) ->
                    smartMatch1225(
                        "${w.name} ${w.manager} ${fishingCategories13(w).joinToString(" ")}",
                        search,
                    )
                }.map { it.first },
                mode = sortKey,
                origin = selected,
            ).map { entryByWaterId.getValue(it.id) }
        }
        // Counts filtered results, not all rows.
        Text("${results.size} " + tr("revirjev"), modifier = Modifier.padding(bottom = 8.dp))
        // Columns are at least 240 dp wide, as many as fit; weight gives the grid the height left
        // in the column.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(240.dp),
            modifier = Modifier
                .testTag("catalog-results")
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys by id, so item state follows a water when the sort order changes.
            // A card opens its water and remembers the search that found it.
            items(results.size, key = { results[it].first.id }) { index ->
                CatalogTab13ItemContent(results, focusManager, keyboardController, searchTextState, historyStore, selectedWaterIdState)(this, index)
            }
            // Added after the items, so it shows only when the filter removed every row.
            if (results.isEmpty()) {
                item {
                    Text(
                        "Ni zadetkov za več besed. Poskusi krajše iskanje, npr. Sava ali ZRSVN.",
                        Modifier.padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}

// The facts of an opened catalog water: regime, type, position and sources, with its actions (the
// catch entry goes to onWaterPicked).
@Composable
private fun CatalogTab13Facts(
    context: Context,
    water: MapWater,
    api: SupabaseApi?,
    token: String,
    selected: Pair<Double, Double>?,
    type: String,
    onWaterPicked: (MapWater) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(fishingRegimeLabel13(water), style = MaterialTheme.typography.labelMedium)
        // A blank type is skipped rather than shown as an empty line.
        if (type.isNotBlank()) Text(tr(type), style = MaterialTheme.typography.bodySmall)
        NightFishingNotice13(water)
        WaterPoint134(water, selected)
        // The raw token gets its Bearer prefix here, once per call that needs it.
        WaterSources134(water, api, "Bearer $token")
        WaterActions135(context, water, api, "Bearer $token", api == null) { onWaterPicked(water) }
    }
}
