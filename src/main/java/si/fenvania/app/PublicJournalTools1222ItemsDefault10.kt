/*
 * Adapts an item-level key function to an index-based lookup over items.
 */
package si.fenvania.app

class PublicJournalTools1222ItemsDefault10(
    val key: (kotlin.Any?) -> Any?,
    val items: List<Any?>
) : (kotlin.Int) -> Any? {
	override operator fun invoke(index: Int) = key(items[index])
}
