package si.fenvania.app

import kotlin.jvm.functions.Function1

/** Maps a grid index to the key of the catalog entry at that position. */
private class CatalogTab13ItemKey(
    private val key: (Pair<MapWater, String>) -> Any,
    private val items: List<Pair<MapWater, String>>,
) : Function1<Int, Any> {
  /**
   * The index must lie within items; otherwise the list lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
