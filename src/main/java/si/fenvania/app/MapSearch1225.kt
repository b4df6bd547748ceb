package si.fenvania.app

import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * True when every word of query occurs somewhere in text, in any order, ignoring case and
 * diacritics, so "sava crn" matches "Črna Sava". A blank query matches everything.
 */
fun smartMatch1225(text: String, query: String): Boolean {
    val haystack = searchFold1225(text)
    return searchFold1225(query).split(Regex("\\s+")).filter { it.isNotEmpty() }.all { it in haystack }
}

// Lower case without accents: "Šoštanj" becomes "sostanj". đ has no decomposition, so it is
// replaced by hand.
private fun searchFold1225(value: String): String =
    Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").replace('đ', 'd')

/**
 * Great-circle distance in km between two (latitude, longitude) points on a sphere of 6371 km.
 */
fun distanceKm1225(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val lat1 = Math.toRadians(a.first)
    val lat2 = Math.toRadians(b.first)
    val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(Math.toRadians(b.second - a.second) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h.coerceAtMost(1.0)))
}
