package si.fenvania.app

// default lazy-list content type: none for any item
object NoItemKey : Function1<Any, Nothing?> {
    /**
     * Every item gets the same null content type, so all rows share one type.
     */
    override fun invoke(item: Any): Nothing? = null
}
