/*
 * Fetches current weather for a point and packs temperature, humidity, pressure and weather code
 * into ContextData, leaving its first two fields null.
 */
package si.fenvania.app

import com.google.gson.JsonObject

internal suspend fun SupabaseApi.weatherAtLambda(lat: Double, lon: Double): ContextData {
    require(lat.isFinite() && lat in -90.0..90.0 && lon.isFinite() && lon in -180.0..180.0)
    // Any request or parse failure yields null, so all four values become null instead of
    // throwing.
    val current = runCatching {
        externalJson("$weatherEndpoint?latitude=$lat&longitude=$lon&current=temperature_2m,relative_humidity_2m,surface_pressure,weather_code")
            .get("current").asJsonObject
    }.getOrNull()
    return ContextData(
        null,
        null,
        num(current, "temperature_2m"),
        num(current, "relative_humidity_2m"),
        num(current, "surface_pressure"),
        num(current, "weather_code")?.toInt()
    )
}

private fun num(obj: JsonObject?, key: String) = obj?.get(key)?.takeIf { !it.isJsonNull }?.asDouble
