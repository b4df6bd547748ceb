/*
 * Maps a list index to a key by applying key to that item.
 */
package si.fenvania.app

private class ItemKeyProvider<T>(
    private val key: (Any?) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
