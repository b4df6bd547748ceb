/*
 * Totals for one water, with a derived catch rate.
 */
package si.fenvania.app

data class WaterStatistics134(
    val lakeId: Int?,
    val name: String,
    val trips: Int,
    val catches: Int,
    val hours: Double,
    val timedCatches: Int,
    val unknownDuration: Int,
    val speciesCounts: List<SpeciesCount134> = emptyList(),
    val knownWeights: Int = 0,
    val averageWeight: Double? = null,
) {
    /**
     * Null at zero hours; 6 timed catches over 4 hours gives 1.5.
     */
    val perHour get() = if (hours > 0) timedCatches.toDouble() / hours else null
}
