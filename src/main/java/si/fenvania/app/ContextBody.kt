/*
 * Combines the weatherAt result with the city and subdivision from reverse geocoding. Any
 * geocoding failure becomes null, so weather is still returned with those fields empty.
 */
package si.fenvania.app

import com.google.gson.JsonObject

suspend fun SupabaseApi.contextBody(lat: Double, lon: Double): ContextData {
    require(lat in -90.0..90.0 && lon in -180.0..180.0)
    val place = runCatching { externalJson("https://api.bigdatacloud.net/data/reverse-geocode-client?latitude=$lat&longitude=$lon&localityLanguage=sl") }.getOrNull()
    return weatherAt(lat, lon).copy(city = place.stringField("city") ?: place.stringField("locality"), municipality = place.stringField("principalSubdivision"))
}

/**
 * Gives null for a null object, a missing key or a JSON null, so city falls back to locality.
 */
private fun JsonObject?.stringField(key: String): String? = this?.get(key)?.takeIf { !it.isJsonNull }?.asString
