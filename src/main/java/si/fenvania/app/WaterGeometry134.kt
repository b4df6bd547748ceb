package si.fenvania.app

data class WaterGeometry134(
    val paths: List<List<Pair<Double, Double>>>,
    val south: Double, val west: Double, val north: Double, val east: Double,
    val sourceUrl: String
) {
    // Returns [south, west, north, east], widened to include the given position when it is finite
    fun cameraBounds(lat: Double, lon: Double): List<Double> {
        val useUser = lat.isFinite() && lon.isFinite()
        // Example: south 45.5, north 46.5 and lat 47.0 give north 47.0, while south stays 45.5.
        return if (useUser) listOf(minOf(south, lat), minOf(west, lon), maxOf(north, lat), maxOf(east, lon)) else listOf(south, west, north, east)
    }
}
