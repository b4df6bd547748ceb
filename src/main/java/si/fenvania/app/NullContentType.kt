/*
 * Supplies a content-type function that returns null for every item, whatever it is given.
 */
package si.fenvania.app

private object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
