/*
 * Turns a per-item content-type function into an index-based one by first reading items[index].
 */
package si.fenvania.app

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        contentType(items[index])
}
