/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package si.fenvania.app

class ItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
