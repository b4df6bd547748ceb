/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package si.fenvania.app

private class ItemContentTypeProvider<T>(
    private val contentType: (Any?) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
