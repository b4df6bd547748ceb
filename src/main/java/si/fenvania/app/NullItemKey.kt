/*
 * Key function that returns null for every item.
 */
package si.fenvania.app

private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
