/*
 * Holds one map water as a value. Only id, name, lat and lon are required. Every other field
 * defaults to empty, false or null, so callers set just the source, category, night-fishing,
 * permit, geometry and source data they have.
 */
package si.fenvania.app

import com.google.gson.JsonObject

data class MapWater(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val sourceUrl: String = "",
    val manager: String = "",
    val confirmed: Boolean = false,
    val alternatives: List<WaterCandidate> = emptyList(),
    internal val reviewedCoordinate: ReviewedCoordinate13? = null,
    val fishingCategories: List<String> = emptyList(),
    val categoryBasis: String = "",
    internal val nightFishing: NightFishingRule13? = null,
    val waterType: String = "",
    internal val permitReview: PermitReview134? = null,
    internal val geometry134: WaterGeometry134? = null,
    internal val sourceInfo134: JsonObject? = null
)
