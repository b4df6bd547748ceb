/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package si.fenvania.app

class ItemsKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
