package si.fenvania.app

// looks up the lazy-list content type of the item at an index
class ContentTypeFunction(
    private val contentType: (Lake) -> Any?,
    private val items: List<Lake>
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
