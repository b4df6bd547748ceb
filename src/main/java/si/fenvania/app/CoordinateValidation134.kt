/*
 * Result of a coordinate check, with its issues and optional point.
 */
package si.fenvania.app

data class CoordinateValidation134(
    val valid: Boolean,
    val issues: List<String>,
    val point: Pair<Double, Double>? = null,
)
