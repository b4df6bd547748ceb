/*
 * Pairs a latitude and longitude with a name for one candidate.
 */
package si.fenvania.app

data class WaterCandidate(val lat: Double, val lon: Double, val name: String)
