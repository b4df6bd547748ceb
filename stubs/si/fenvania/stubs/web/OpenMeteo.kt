// Stands for the Open-Meteo forecast API (https://api.open-meteo.com/v1/forecast): GET with latitude, longitude and
// the variables asked for in `current=` and `hourly=`, with forecast_days, timezone and timeformat (iso8601 or
// unixtime). The reply carries "current" {time, the variables} and "hourly" {time[], one array per variable}, each
// value computed from the coordinates and the hour by [value]; times come from WebClock. Values are in Open-Meteo's
// default units (°C, %, hPa, km/h, mm), which are also the units the app asks for.
package si.fenvania.stubs.web

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler
import si.fenvania.stubs.jsonReply

object OpenMeteo : Handler {
    val variables = setOf(
        "temperature_2m", "relative_humidity_2m", "surface_pressure", "pressure_msl", "weather_code",
        "precipitation", "wind_speed_10m", "wind_gusts_10m",
    )

    /** WMO codes the model picks from: clear, clouds, fog, drizzle, rain, heavy rain, showers, thunderstorms. */
    private val codes = intArrayOf(0, 1, 2, 3, 45, 51, 61, 63, 65, 80, 81, 95, 96)

    /** [variable] at [lat], [lon] at [time]: a smooth day and year cycle for temperature and humidity, weather by 3-hour blocks. */
    fun value(variable: String, lat: Double, lon: Double, time: Instant): Double {
        val hours = time.epochSecond / 3600.0
        val solarHour = (hours + lon / 15.0).mod(24.0)
        val day = cos(2 * PI * (solarHour - 15.0) / 24.0) // 1 at 15:00 solar time, -1 at 03:00
        val dayOfYear = time.atZone(ZoneOffset.UTC).dayOfYear
        val season = -cos(2 * PI * (dayOfYear - 15) / 365.25) // -1 in mid January, 1 in mid July
        val code = weatherCode(lat, lon, time)
        val msl = 1013.0 + 7.0 * sin(2 * PI * hours / 120.0 + lat + lon)
        val wind = 8.0 + 6.0 * (1.0 + sin(2 * PI * hours / 37.0 + lon))
        return when (variable) {
            "temperature_2m" -> round1(12.0 + 9.0 * season - 0.6 * (lat - 46.0) + 5.0 * day)
            "relative_humidity_2m" -> (70.0 - 20.0 * day).roundToInt().toDouble()
            "pressure_msl" -> round1(msl)
            "surface_pressure" -> round1(msl * exp(-elevation(lat, lon) / 8434.0))
            "weather_code" -> code.toDouble()
            "precipitation" -> when (code) { 51 -> 0.2; 61 -> 1.0; 63 -> 3.5; 65 -> 9.0; 80 -> 2.0; 81 -> 6.0; 95 -> 16.0; 96 -> 22.0; else -> 0.0 }
            "wind_speed_10m" -> round1(wind)
            "wind_gusts_10m" -> round1(wind * 1.8 + if (code >= 95) 40.0 else 0.0)
            else -> throw IllegalArgumentException(variable)
        }
    }

    /** Metres above sea level, a smooth relief from the coordinates. */
    fun elevation(lat: Double, lon: Double): Double = (400.0 + 300.0 * sin(lat * 7.0) * sin(lon * 5.0)).roundToInt().toDouble()

    private fun weatherCode(lat: Double, lon: Double, time: Instant): Int {
        val cell = mix(floor(lat * 10).toInt(), floor(lon * 10).toInt(), (time.epochSecond / 10_800).toInt())
        return codes[cell % codes.size]
    }

    override fun handle(exchange: Exchange): MockResponse {
        val url = exchange.url
        if (url.encodedPath != "/v1/forecast") return jsonReply(404, error("Not Found"))
        val lat = url.queryParameter("latitude")?.toDoubleOrNull()
        val lon = url.queryParameter("longitude")?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0)
            return jsonReply(400, error("Parameter 'latitude' and 'longitude' must be valid coordinates"))
        val current = url.queryParameter("current")?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        val hourly = url.queryParameter("hourly")?.split(',')?.filter { it.isNotBlank() }.orEmpty()
        (current + hourly).firstOrNull { it !in variables }?.let { return jsonReply(400, error("Cannot initialize WeatherVariable from invalid String value $it")) }
        val days = url.queryParameter("forecast_days")?.toIntOrNull() ?: 7
        if (days !in 0..16) return jsonReply(400, error("Forecast days is invalid. Allowed range 0 to 16."))
        val zone = runCatching { ZoneId.of(url.queryParameter("timezone") ?: "GMT") }.getOrNull()
            ?: return jsonReply(400, error("Invalid timezone"))
        val unixtime = url.queryParameter("timeformat") == "unixtime"
        fun time(at: Instant) = if (unixtime) JsonPrimitive(at.epochSecond)
        else JsonPrimitive(LocalDateTime.ofInstant(at, zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))
        val now = WebClock.clock.instant()
        return jsonReply(200, JsonObject().apply {
            if (current.isNotEmpty()) add("current", JsonObject().apply {
                val at = Instant.ofEpochSecond(now.epochSecond - now.epochSecond.mod(900L))
                add("time", time(at))
                current.forEach { addProperty(it, number(it, value(it, lat, lon, at))) }
            })
            if (hourly.isNotEmpty()) add("hourly", JsonObject().apply {
                val start = now.atZone(zone).truncatedTo(ChronoUnit.DAYS)
                val hours = (0 until days * 24).map { start.plusHours(it.toLong()).toInstant() }
                add("time", JsonArray().apply { hours.forEach { add(time(it)) } })
                hourly.forEach { name -> add(name, JsonArray().apply { hours.forEach { add(number(name, value(name, lat, lon, it))) } }) }
            })
        })
    }

    /** Codes and humidity come as whole numbers, as Open-Meteo sends them. */
    private fun number(variable: String, value: Double): Number =
        if (variable == "weather_code" || variable == "relative_humidity_2m") value.toInt() else value

    private fun error(reason: String) = JsonObject().apply { addProperty("error", true); addProperty("reason", reason) }

    private fun round1(value: Double) = (value * 10).roundToInt() / 10.0
}

/** A fixed, well-spread hash (0 or more) of a few integers, the same on every run. */
internal fun mix(vararg cells: Int): Int {
    var h = cells.fold(17) { hash, cell -> hash * 31 + cell }
    h = (h xor (h ushr 16)) * -0x7a143595
    h = (h xor (h ushr 13)) * -0x3d4d51cb
    return (h xor (h ushr 16)) ushr 1
}
