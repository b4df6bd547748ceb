/*
 * Content-type lambda that gives every list item a null type.
 */
package si.fenvania.app

private object JournalTools1222CardNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
