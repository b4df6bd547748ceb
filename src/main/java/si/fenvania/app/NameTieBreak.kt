package si.fenvania.app

// breaks ties under another comparator by water name
class NameTieBreak(
    private val comparator: Comparator<Lake>
) : Comparator<Lake> {
    override fun compare(left: Lake, right: Lake): Int {
        val primaryOrder = comparator.compare(left, right)
        // The name decides only on a primary tie; for example, two favorites sort alphabetically.
        val finalOrder = if (primaryOrder != 0) primaryOrder else compareValues(left.name, right.name)
        return finalOrder
    }
}
