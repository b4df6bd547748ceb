/*
 * Function object that ignores its argument and always returns null.
 */
package si.fenvania.app

object PublicJournalTools1222ItemsDefault1 : (kotlin.Any?) -> Nothing? {
	override operator fun invoke(it: Any?) = null
}
