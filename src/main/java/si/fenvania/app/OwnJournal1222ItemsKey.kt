/*
 * Maps a list index to the key of the item at that position.
 */
package si.fenvania.app

class OwnJournal1222ItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
