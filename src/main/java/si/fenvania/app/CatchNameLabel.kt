package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatchNameLabel(
    private val item: CatchItem,
    private val names: MutableState<Map<Int, String>>
) {
    /**
     * Reading names.value recomposes the label when the map is replaced; an id absent from the map
     * falls back to fish_name.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Prefer the looked-up specimen name, then the stored fish name, then the raw id
        val name =
            item.specimen_id?.let { names.value[it] } ?: item.fish_name ?: item.specimen_id?.let { "#$it" }.orEmpty()
        Text("$name · ${item.lake}")
    }
}
