package si.fenvania.app

import android.content.Context
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.OffsetDateTime
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * One ARSO warning that covers the water. Severity follows CAP: 1 Minor, 2 Moderate, 3 Severe,
 * 4 Extreme, 0 when unknown.
 */
internal data class ArsoWarning1224(
    val start: Instant,
    val end: Instant,
    val headline: String,
    val description: String,
    val instruction: String,
    val severity: Int,
)

/**
 * ARSO publishes one warning file per region of Slovenia. All regions are read for a point in
 * Slovenia, and the warning areas decide which warnings cover it; outside Slovenia there are none.
 */
@Suppress("UNUSED_PARAMETER")
internal fun arsoWarningRegions1224(c: Context, lat: Double, lon: Double): List<String> =
    if (lat in 45.4..46.95 && lon in 13.35..16.65) listOf("NORTH-WEST", "NORTH-EAST", "SOUTH-WEST", "MIDDLE", "SOUTH-EAST")
    else emptyList()

/**
 * Reads a CAP 1.2 alert. An info counts when its area polygon holds the point, it has not expired
 * at now, and its awareness level is not 1 (green, no warning). An info without onset or expires
 * cannot be placed in time and is skipped.
 */
internal fun arsoWarnings1224(xml: String, lat: Double, lon: Double, now: Instant): List<ArsoWarning1224> {
    val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
    val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
    val infos = document.getElementsByTagNameNS("*", "info")
    return (0 until infos.length).mapNotNull { index ->
        val info = infos.item(index) as Element
        fun text(parent: Element, name: String) = parent.getElementsByTagNameNS("*", name).item(0)?.textContent?.trim().orEmpty()
        val start = text(info, "onset").ifBlank { text(info, "effective") }.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val end = text(info, "expires").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val parameters = info.getElementsByTagNameNS("*", "parameter")
        val level = (0 until parameters.length).map { parameters.item(it) as Element }
            .firstOrNull { text(it, "valueName") == "awareness_level" }?.let { text(it, "value") }.orEmpty()
        if (level.startsWith("1;")) return@mapNotNull null
        val polygons = info.getElementsByTagNameNS("*", "polygon")
        val inside = (0 until polygons.length).any { arsoPolygonContains1224(polygons.item(it).textContent, lat, lon) }
        val warning = ArsoWarning1224(
            OffsetDateTime.parse(start).toInstant(), OffsetDateTime.parse(end).toInstant(),
            text(info, "headline"), text(info, "description"), text(info, "instruction"),
            when (text(info, "severity")) { "Extreme" -> 4; "Severe" -> 3; "Moderate" -> 2; "Minor" -> 1; else -> 0 },
        )
        warning.takeIf { inside && it.end > now }
    }
}

/**
 * A CAP polygon is "lat,lon lat,lon …" with the first pair repeated at the end. Even-odd ray test.
 */
private fun arsoPolygonContains1224(polygon: String, lat: Double, lon: Double): Boolean {
    val points = polygon.trim().split(Regex("\\s+")).map { pair -> pair.split(",").let { it[0].toDouble() to it[1].toDouble() } }
    var inside = false
    for (i in points.indices) {
        val (aLat, aLon) = points[i]; val (bLat, bLon) = points[(i + 1) % points.size]
        if ((aLat > lat) != (bLat > lat) && lon < aLon + (lat - aLat) * (bLon - aLon) / (bLat - aLat)) inside = !inside
    }
    return inside
}
