/*
 * Default per-item function that ignores its argument and always returns null.
 */
package si.fenvania.app

object OwnJournal1222ItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
