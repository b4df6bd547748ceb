// Stands for BigDataCloud's free reverse geocoder (https://api.bigdatacloud.net/data/reverse-geocode-client):
// GET with latitude, longitude and localityLanguage. The reply carries city, locality and principalSubdivision
// (the municipality): the nearest of the towns below for a point in Slovenia, empty strings elsewhere.
package si.fenvania.stubs.web

import com.google.gson.JsonObject
import kotlin.math.cos
import kotlin.math.hypot
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler
import si.fenvania.stubs.jsonReply

object BigDataCloud : Handler {
    class Place(val city: String, val municipality: String, val lat: Double, val lon: Double)

    private val towns = listOf(
        Place("Ljubljana", "Mestna občina Ljubljana", 46.0569, 14.5058),
        Place("Maribor", "Mestna občina Maribor", 46.5547, 15.6459),
        Place("Celje", "Mestna občina Celje", 46.2397, 15.2677),
        Place("Kranj", "Mestna občina Kranj", 46.2389, 14.3556),
        Place("Koper", "Mestna občina Koper", 45.5481, 13.7302),
        Place("Novo mesto", "Mestna občina Novo mesto", 45.8011, 15.1710),
        Place("Nova Gorica", "Mestna občina Nova Gorica", 45.9560, 13.6480),
        Place("Murska Sobota", "Mestna občina Murska Sobota", 46.6625, 16.1664),
        Place("Velenje", "Mestna občina Velenje", 46.3592, 15.1103),
        Place("Ptuj", "Mestna občina Ptuj", 46.4200, 15.8700),
        Place("Slovenj Gradec", "Mestna občina Slovenj Gradec", 46.5103, 15.0806),
        Place("Bled", "Občina Bled", 46.3683, 14.1146),
        Place("Bohinjska Bistrica", "Občina Bohinj", 46.2736, 13.9553),
        Place("Tolmin", "Občina Tolmin", 46.1833, 13.7333),
        Place("Postojna", "Občina Postojna", 45.7753, 14.2133),
        Place("Kočevje", "Občina Kočevje", 45.6428, 14.8633),
        Place("Krško", "Občina Krško", 45.9592, 15.4917),
    )

    /** The town nearest to [lat], [lon] inside Slovenia's box (45.4–46.9 N, 13.35–16.65 E); null outside it. */
    fun place(lat: Double, lon: Double): Place? {
        /**
         * Outside this box the reply gets empty strings, and inside it the nearest of the
         * seventeen towns. BigDataCloud instead names the actual locality for points anywhere in
         * the world.
         */
        if (lat !in 45.4..46.9 || lon !in 13.35..16.65) return null
        return towns.minBy { hypot(it.lat - lat, (it.lon - lon) * cos(Math.toRadians(lat))) }
    }

    override fun handle(exchange: Exchange): MockResponse {
        val url = exchange.url
        if (url.encodedPath != "/data/reverse-geocode-client") return jsonReply(404, JsonObject().apply { addProperty("status", 404) })
        val lat = url.queryParameter("latitude")?.toDoubleOrNull()
        val lon = url.queryParameter("longitude")?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0)
            return jsonReply(400, JsonObject().apply { addProperty("status", 400); addProperty("description", "Invalid coordinates") })
        val place = place(lat, lon)
        // Only these three fields are sent, whereas BigDataCloud's reply also carries countryName,
        // countryCode and localityInfo.
        return jsonReply(200, JsonObject().apply {
            addProperty("city", place?.city.orEmpty())
            addProperty("locality", place?.city.orEmpty())
            addProperty("principalSubdivision", place?.municipality.orEmpty())
        })
    }
}
