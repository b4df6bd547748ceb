/*
 * A key function that ignores its argument and always returns null.
 */
package si.fenvania.app

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
