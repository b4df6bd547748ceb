package si.fenvania.app

// looks up the lazy-list key of the item at an index
class ItemKeyFunction(
    private val key: (Lake) -> Any,
    private val items: List<Lake>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
