/*
 * Looks up the element at an index in items, then returns contentType applied to it.
 */
package si.fenvania.app

class PublicJournalTools1222ItemsDefault3(
    val contentType: (kotlin.Any?) -> Any?,
    val items: List<Any?>
) : (kotlin.Int) -> Any? {
	override operator fun invoke(index: Int) = contentType(items[index])
}
