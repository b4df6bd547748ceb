/*
 * Carries a count, how many weights are known, and nullable weight and hour totals.
 */
package si.fenvania.app

data class TripSummary134(val count: Int, val knownWeights: Int, val totalWeight: Double?, val maxWeight: Double?, val hours: Double?)
