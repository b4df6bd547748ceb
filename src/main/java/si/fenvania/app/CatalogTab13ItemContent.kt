/*
 * Draws one tappable card for a grid cell by looking up its index in a list of water and
 * district-name pairs. A click handler is cached with remember. When it fires, it reads the
 * current query text and sets the shared chosen id. The card body shows the water's name above a
 * line joining its manager and water type.
 */
package si.fenvania.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Renders one clickable catalog card for the entry at the given grid index. */
internal class CatalogTab13ItemContent(
    private val items: List<Pair<MapWater, String>>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val searchHistory: SearchHistoryStore134?,
    private val chosenId: MutableState<String?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(
    p1: LazyGridItemScope,
    p2: Int,
  ) {
    // The index must lie within items, so the grid has to be built from this same list; an index
    // past its end throws.
    val water = items[p2]
    val item = water.first
    val districtName = water.second
    // Putting the id in the tag lets tests find one card, for example "catalog-card:42" for an
    // item whose id is 42.
    val modifier =
        Modifier.testTag("catalog-card:${item.id}").fillMaxWidth()
    // The handler is rebuilt only when one of these inputs changes, such as a different item
    // landing at this index.
    val onClick =
        remember(
            focus,
            keyboard,
            query,
            searchHistory,
            item,
            chosenId,
        ) {
          CatalogTab13CardClick(
              focus = focus,
              keyboard = keyboard,
              searchHistory = searchHistory,
              item = item,
              query = query,
              chosenId = chosenId,
          )
        }
    Card(modifier = modifier.clickable(onClick = onClick)) {
      CatalogTab13CardBody(item)
    }
  }
}

// Picking a card hides the keyboard, remembers the search that found the water and opens it.
private fun CatalogTab13CardClick(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchHistory: SearchHistoryStore134?,
    item: MapWater,
    query: MutableState<String>,
    chosenId: MutableState<String?>,
): () -> Unit = {
  focus.clearFocus()
  keyboard?.hide()
  searchHistory?.remember(item.id, query.value)
  chosenId.value = item.id
}

@Composable
private fun CatalogTab13CardBody(item: MapWater) {
  Column(Modifier.padding(14.dp)) {
    Text(item.name, style = MaterialTheme.typography.titleMedium)
    // Joins the two fields with a semicolon, so manager "A" and type "lake" read "A; lake".
    Text("${item.manager}; ${item.waterType}", style = MaterialTheme.typography.bodySmall)
  }
}
