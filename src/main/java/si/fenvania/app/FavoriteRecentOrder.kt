/*
 * ranks each lake by its id, 0 when in favorites, 1 when only in recent and 2 otherwise, then
 * compares the ranks; equal ranks give 0, leaving order within a group to an outer tie-breaker.
 */
package si.fenvania.app

// orders waters as favorites → recent → rest
class FavoriteRecentOrder(
    private val favorites: List<Int>,
    private val recent: List<Int>
) : Comparator<Lake> {
    override fun compare(left: Lake, right: Lake): Int {
        // favorites is checked first, so an id in both lists ranks 0; left in both and right in
        // recent only gives 0 against 1, so -1.
        val favoriteRank = when {
            favorites.contains(left.id) -> 0
            recent.contains(left.id) -> 1
            else -> 2
        }
        val leftRank = favoriteRank
        val rightRank = when {
            favorites.contains(right.id) -> 0
            recent.contains(right.id) -> 1
            else -> 2
        }
        val compare = compareValues(leftRank, rightRank)
        return compare
    }
}
