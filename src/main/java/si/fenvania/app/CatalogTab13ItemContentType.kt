package si.fenvania.app

import kotlin.jvm.functions.Function1

/** Maps a grid index to the content type of the catalog entry at that position. */
private class CatalogTab13ItemContentType(
    private val contentType: (Pair<MapWater, String>) -> Any,
    private val items: List<Pair<MapWater, String>>,
) : Function1<Int, Any> {
  /**
   * This uses the same index rule as the key: items must cover every grid index.
   */
  override fun invoke(index: Int): Any = contentType(items[index])
}
