/*
 * Turns a per-item key function into a lookup by list index.
 */
package si.fenvania.app

private class JournalTools1222ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
