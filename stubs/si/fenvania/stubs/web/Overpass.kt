// Stands for the Overpass API (https://overpass-api.de/api/interpreter): POST with a form field `data` holding an
// Overpass QL query with a (south,west,north,east) box, as LoadNearbyWaters sends it. The reply carries "elements":
// named standing waters on a fixed grid (0.05° by 0.08°) inside the box, every third grid point, as a node (lat,
// lon) or as a way or relation with its "center" ("out center tags"), each with its type, id and tags.
package si.fenvania.stubs.web

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLDecoder
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler
import si.fenvania.stubs.jsonReply

object Overpass : Handler {
    private const val LAT_STEP = 0.05
    private const val LON_STEP = 0.08
    private val box = Regex("""\((-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+)\)""")

    override fun handle(exchange: Exchange): MockResponse {
        if (exchange.url.encodedPath != "/api/interpreter") return MockResponse().setResponseCode(404)
        val query = if (exchange.method == "POST") formField(String(exchange.body, Charsets.UTF_8), "data")
        else exchange.url.queryParameter("data")
        val (south, west, north, east) = query?.let { box.find(it) }?.destructured?.toList()?.map { it.toDouble() }
            ?: return MockResponse().setResponseCode(400).setBody("Error: the query names no bounding box")
        val elements = JsonArray()
        for (i in ceil(south / LAT_STEP).toInt()..floor(north / LAT_STEP).toInt()) {
            for (j in ceil(west / LON_STEP).toInt()..floor(east / LON_STEP).toInt()) {
                val pick = mix(i, j)
                if (pick % 3 != 0) continue
                elements.add(water(i, j, pick / 3 % 4))
            }
        }
        return jsonReply(200, JsonObject().apply { add("elements", elements) })
    }

    /** The water at grid point [i], [j]: a pond node, a lake way, a reservoir relation or a landuse reservoir way. */
    private fun water(i: Int, j: Int, kind: Int): JsonObject {
        val lat = (i * LAT_STEP * 1e5).roundToInt() / 1e5
        val lon = (j * LON_STEP * 1e5).roundToInt() / 1e5
        val name = listOf("Ribnik", "Jezero", "Akumulacija", "Zadrževalnik")[kind] + " ${(lat * 100).roundToInt()}-${(lon * 100).roundToInt()}"
        val type = listOf("node", "way", "relation", "way")[kind]
        val tags = JsonObject().apply {
            if (kind == 3) addProperty("landuse", "reservoir")
            else { addProperty("natural", "water"); addProperty("water", listOf("pond", "lake", "reservoir")[kind]) }
            addProperty("name", name)
        }
        return JsonObject().apply {
            addProperty("type", type)
            addProperty("id", i.toLong() * 100_000 + j)
            if (type == "node") { addProperty("lat", lat); addProperty("lon", lon) }
            else add("center", JsonObject().apply { addProperty("lat", lat); addProperty("lon", lon) })
            add("tags", tags)
        }
    }

    private fun formField(body: String, name: String): String? = body.split('&')
        .firstOrNull { it.substringBefore('=') == name }
        ?.let { URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
}
