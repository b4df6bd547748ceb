/*
 * renders the row at an index of items as a button; a tap first reports the lake id through
 * onChange and then clears the shared open flag to close the picker.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// draws one selectable water row
class WaterItemContent(
    private val items: List<Lake>,
    private val onChange: (Int) -> Unit,
    private val openState: MutableState<Boolean>,
    private val favorites: List<Int>,
    private val waters: List<Lake>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lake = items[index]
        TextButton(
            onClick = {
                onChange(lake.id)
                openState.value = false
            }
        ) {
            // ids in favorites get a star prefix, and the label is built against the full waters
            // list rather than items.
            val favoriteMark = if (favorites.contains(lake.id)) "★ " else ""
            Text(favoriteMark + waterLabel134(lake, waters))
        }
    }
}
