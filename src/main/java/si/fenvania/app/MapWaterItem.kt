/*
 * Draws one tappable row of a water list, with the name in small text over the manager in smaller
 * text. The row whose id matches the current selection gets a highlighted background. A tap passes
 * this row's water to the callback held in selectedCallbackState.
 */
package si.fenvania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MapWaterItem(
    items: List<MapWater>,
    index: Int,
    selectedCallbackState: State<((MapWater) -> Unit)>,
    selected: MutableState<MapWater?>
) {
    // The index must lie within items, or this lookup throws.
    val water = items[index]
    // Compares by id rather than by object, so a water with the same id from a reloaded list still
    // shows as selected.
    val selectedColor =
        if (
            selected.value?.id ==
            water.id
        ) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        }

    Column(
        Modifier
            .fillMaxWidth()
            .background(selectedColor)
            .clickable { selectedCallbackState.value(water) }
            .padding(14.dp)
    ) {
        Text(water.name, fontSize = 11.sp)
        Text(
            water.manager,
            fontSize = 8.sp
        )
    }
}
