/*
 * Immutable journal filter values; payload turns selected criteria plus a paging offset into a
 * request map.
 */
package si.fenvania.app

data class JournalFilter1222(
    val water: String = "",
    val species: String = "",
    val from: String = "",
    val to: String = "",
    val weight: String = "",
    val sort: String = "date",
    val bait: String = "",
    val query: String = "",
    val method: String = ""
) {
    /**
     * Only seven keys are sent: bait, query and method are left out of the map.
     */
    fun payload(offset: Int = 0): Map<String, Any> = mapOf(
        "water" to water,
        "species" to species,
        "from" to from,
        "to" to to,
        "weight" to weight,
        "sort" to sort,
        "offset" to offset
    )
}
