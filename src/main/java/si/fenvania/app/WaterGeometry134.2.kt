/*
 * Builds a map from catalog URL to validated water geometry by matching the features of a GeoJSON
 * FeatureCollection to catalog entries by URL. Each feature is checked against its catalog entry
 * and reviewed location, then its coordinates become (lat, lon) rings whose extent must agree with
 * the feature's bbox. A failure in one feature skips only that feature, while any failure outside
 * the per-feature checks makes the whole result empty.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.time.Instant
import kotlin.math.abs

fun waterGeometries134(text: String, catalogText: String): Map<String, WaterGeometry134> = runCatching {
    val root = JsonParser.parseString(text).asJsonObject
    require(root.get("type")?.asString == "FeatureCollection")
    val waters = JsonParser.parseString(catalogText).asJsonObject.getAsJsonArray("waters")
        .associateBy({ it.asJsonObject.get("url").asString }, { it.asJsonObject })
    val result = mutableMapOf<String, WaterGeometry134>()
    // URLs already seen twice, kept so that a third copy cannot be added back.
    val duplicate = mutableSetOf<String>()
    root.getAsJsonArray("features").forEach { element ->
        // A feature that fails validation is skipped without affecting the others
        runCatching {
            // A key missing from the first object counts as a mismatch, so two absent values never
            // match.
            fun same(first: JsonObject, firstKey: String, second: JsonObject, secondKey: String): Boolean =
                first.get(firstKey) != null && first.get(firstKey) == second.get(secondKey)

            val feature = element.asJsonObject
            val props = feature.getAsJsonObject("properties")
            val url = props.get("catalog_url").asString
            // Features with no catalog entry or no reviewed location are skipped rather than
            // failed.
            val water = waters[url] ?: return@forEach
            val location = water.getAsJsonObject("reviewed_location") ?: return@forEach
            require(props.get("identity_approved_by_admin").asBoolean && props.get("source_geometry_valid").asBoolean && !props.get("simplified").asBoolean)
            require(props.get("coordinates_transformed_to").asString == "OGC:CRS84" && props.get("scope").asString == "official_rgn_district")
            require(location.get("reviewed_by_admin").asBoolean && location.get("source").asString == "official_rgn")
            require(same(location, "catalog_url", water, "url") && same(location, "manager", water, "manager"))
            require(same(props, "manager", water, "manager") && same(props, "name", water, "name"))
            require(listOf("source_url", "source_sha256", "source_crs").all { same(props, it, location, it) })
            require(same(props, "district_id", location, "official_district_id") && same(props, "identity_approved_at", location, "checked_at"))
            val sourceUrl = props.get("source_url").asString
            require(URI(sourceUrl).let { it.scheme == "https" && it.host == "www.gov.si" })
            // Only checks that the timestamp parses; the value is not used.
            Instant.parse(props.get("geometry_validated_at").asString)
            val geometry = feature.getAsJsonObject("geometry")
            require(same(geometry, "type", location, "geometry_type"))
            val type = geometry.get("type").asString
            val rawRings = geometry.getAsJsonArray("coordinates")
            // Every geometry becomes a list of coordinate rings; a MultiPolygon is flattened, so
            // which ring belongs to which polygon is lost.
            val rings = when (type) {
                "LineString" -> listOf(rawRings)
                "Polygon", "MultiLineString" -> rawRings.map { it.asJsonArray }
                "MultiPolygon" -> rawRings.flatMap { poly -> poly.asJsonArray.map { it.asJsonArray } }
                else -> error("Unsupported geometry")
            }.also { require(it.isNotEmpty()) }.map { coords ->
                require(coords.size() >= 2)
                val points = coords.map { pair ->
                    val p = pair.asJsonArray
                    // Exactly two numbers, so positions that carry an altitude are rejected.
                    require(p.size() == 2 && p.all { it.isJsonPrimitive && it.asJsonPrimitive.isNumber })
                    val lon = p[0].asDouble
                    val lat = p[1].asDouble
                    require(lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0)
                    // Stored latitude first, the reverse of the GeoJSON order.
                    lat to lon
                }
                // Polygon rings must be closed: a triangle needs four positions, with the first
                // equal to the last.
                require((type == "Polygon" || type == "MultiPolygon").not() || (points.size >= 4 && points.first() == points.last()))
                points
            }
            val all = rings.flatten()
            val minLat = all.minOf { it.first }
            val minLon = all.minOf { it.second }
            val maxLat = all.maxOf { it.first }
            val maxLon = all.maxOf { it.second }
            val bbox = feature.getAsJsonArray("bbox")
            require(bbox.size() == 4)
            // GeoJSON bbox order is minLon, minLat, maxLon, maxLat; each value must match within
            // 1e-8 degrees.
            listOf(minLon, minLat, maxLon, maxLat).forEachIndexed { i, v -> require(bbox[i].asDouble.isFinite() && abs(bbox[i].asDouble - v) < 1e-8) }
            // The first copy of a URL is stored, a second copy removes it, and later copies stay
            // out.
            if (url in result || url in duplicate) { result.remove(url); duplicate += url }
            else result[url] = WaterGeometry134(rings, minLat, minLon, maxLat, maxLon, sourceUrl)
        }
    }
    result.toMap()
}.getOrDefault(emptyMap())
