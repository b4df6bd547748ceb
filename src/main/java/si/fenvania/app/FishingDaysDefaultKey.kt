/*
 * Key function that ignores its argument and returns null for every item.
 */
package si.fenvania.app

internal object FishingDaysDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
