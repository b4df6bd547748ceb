/*
 * Validates a coordinate pair into a CoordinateValidation134. The first failed hard check returns
 * an invalid result with a single code. A zero point, a point outside an optional expected box, or
 * a likely axis swap become warnings on a valid result that carries the pair. geoJsonPoint134
 * reorders a GeoJSON position and reuses the same checks.
 */
package si.fenvania.app

import kotlin.math.absoluteValue

val CatalogExpectedArea134 = ExpectedArea134(45.0, 47.0, 13.0, 17.0)

fun validateWaterCoordinates134(
    lat: Double?,
    lon: Double?,
    crs: String = "EPSG:4326",
    area: ExpectedArea134? = null
): CoordinateValidation134 {
    // Only these two names are accepted, and both are read with latitude as the first argument.
    if (crs !in listOf("EPSG:4326", "OGC:CRS84")) return CoordinateValidation134(false, listOf("unsupported_crs"))
    if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) return CoordinateValidation134(false, listOf("invalid_numbers"))
    if (lat.absoluteValue > 90 || lon.absoluteValue > 180) return CoordinateValidation134(false, listOf("outside_geographic_range"))
    val warnings = mutableListOf<String>()
    if (lat == 0.0 && lon == 0.0) warnings += "zero_coordinate"
    if (area != null) {
        val finiteArea = listOf(area.south, area.north, area.west, area.east).all { it.isFinite() }
        if (!finiteArea || area.south !in -90.0..90.0 || area.north !in -90.0..90.0 ||
            area.west !in -180.0..180.0 || area.east !in -180.0..180.0 ||
            area.south > area.north || area.west > area.east
        ) return CoordinateValidation134(false, listOf("invalid_expected_area"))
        fun inside(first: Double, second: Double) =
            first in area.south..area.north && second in area.west..area.east
        // Example: lat 15, lon 46 falls outside the catalog box, but swapped it gives lat 46, lon
        // 15, which is inside, so both warnings are added.
        if (!inside(lat, lon)) {
            warnings += "outside_expected_area"
            // Zamenjani osi: preverimo, ali par pade v območje, če ju obrnemo.
            if (lon.absoluteValue <= 90 && inside(lon, lat)) warnings += "possible_axis_swap"
        }
    }
    return CoordinateValidation134(true, warnings, lat to lon)
}

// GeoJSON pozicija je [lon, lat] ali [lon, lat, višina].
fun geoJsonPoint134(values: List<Double>?): CoordinateValidation134 =
    if (values != null && values.size in 2..3 && values.all(Double::isFinite))
        /**
         * Index 1 is latitude and index 0 is longitude; a third height value is ignored.
         */
        validateWaterCoordinates134(values[1], values[0], "OGC:CRS84")
    else CoordinateValidation134(false, listOf("invalid_geojson_position"))
