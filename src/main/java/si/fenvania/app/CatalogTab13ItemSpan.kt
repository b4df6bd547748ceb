package si.fenvania.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.functions.Function2

/** Maps a grid index to the span of the catalog entry at that position. */
private class CatalogTab13ItemSpan(
    private val span: LazyGridItemSpanScope.(Pair<MapWater, String>) -> GridItemSpan,
    private val items: List<Pair<MapWater, String>>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * The grid's span scope becomes the span lambda's receiver; p2 must index into items or this
   * throws.
   */
  override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
