/*
 * Checks an admin-reviewed location stored on a catalog row and, if it passes, lets a map water
 * take that point. reviewedCoordinate13 returns null on any mismatch or failed check, because
 * every require and JSON getter throws inside runCatching. coordinates13 then swaps in the stored
 * point unless mode is "existing" or the timestamps no longer hold relative to now.
 */
package si.fenvania.app

import java.time.Instant
import org.json.JSONObject

/**
 * The admin-reviewed coordinate of a catalog row, or null when it is missing, belongs to another
 * row (URL or manager differ) or fails validation. Points on line sections must be verified
 * midpoints of a non-empty section.
 */
fun reviewedCoordinate13(row: JSONObject, now: Instant = Instant.now()): ReviewedCoordinate13? {
    val location = row.optJSONObject("reviewed_location") ?: return null
    if (location.opt("reviewed_by_admin") != true ||
        location.optString("catalog_url") != row.optString("url") ||
        location.optString("manager") != row.optString("manager")) {
        return null
    }
    return runCatching {
        val type = location.optString("geometry_type")
        // Rows typed "tekoča" also get the section checks, unless their geometry is a polygon.
        val teko = row.optString("type") == "tekoča" &&
            type !in listOf("Polygon", "MultiPolygon")
        if (type in listOf("LineString", "MultiLineString") || teko) {
            require(location.optString("point_role") == "midpoint_along_section" &&
                location.opt("section_bounds_verified") == true)
            require(location.getDouble("section_length_m").let { it.isFinite() && it > 0 })
            val start = location.getJSONArray("section_start")
            val end = location.getJSONArray("section_end")
            // Both ends need exactly two finite numbers and must differ on at least one axis, so a
            // zero-length section fails.
            require(start.length() == 2 && end.length() == 2 &&
                (0..1).all { start.getDouble(it).isFinite() && end.getDouble(it).isFinite() } &&
                !(0..1).all { start.getDouble(it) == end.getDouble(it) })
        }
        val lat = location.getDouble("lat")
        val lon = location.getDouble("lon")
        require(validateWaterCoordinates134(lat, lon, location.optString("crs", "EPSG:4326")).valid)
        val source = location.getString("source")
        require(source.isNotBlank())
        val checkedAt = Instant.parse(location.getString("checked_at"))
        require(!checkedAt.isAfter(now))
        val expiresAt = location.optString("expires_at").ifBlank { null }
            ?.let(Instant::parse)
        require(expiresAt == null || (expiresAt.isAfter(now) && expiresAt.isAfter(checkedAt)))
            // A google_places source needs an expiry no later than 30 days (2,592,000 s) after
            // checkedAt.
            require(source != "google_places" ||
                (expiresAt != null && !expiresAt.isAfter(checkedAt.plusSeconds(30L * 24 * 60 * 60))))
        ReviewedCoordinate13(lat, lon, source, checkedAt, expiresAt)
    }.getOrNull()
}

fun MapWater.coordinates13(mode: String?, now: Instant = Instant.now()): MapWater {
    val reviewed = reviewedCoordinate ?: return this
    if (mode == "existing") return this
    // Rechecks the times against now, since the stored coordinate may have been built earlier; an
    // expiry at or before now keeps the original point.
    if (reviewed.checkedAt.isAfter(now) || (reviewed.expiresAt?.isAfter(now) == false)) {
        return this
    }
    return copy(lat = reviewed.lat, lon = reviewed.lon)
}
