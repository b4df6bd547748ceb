/*
 * Content-type function that returns null for every item.
 */
package si.fenvania.app

private object JournalTools1222NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
