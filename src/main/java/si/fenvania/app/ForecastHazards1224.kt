/*
 * Scans hourly forecast arrays and picks the earliest hazard window near the current time. Each
 * hour yields up to two candidates: weather-code and heat labels covering that hour, and rain or
 * gust labels covering the hour before it. Candidates pass through `addHazard`'s time filter, and
 * the earliest survivor wins.
 */
package si.fenvania.app

import java.time.Instant
import kotlin.math.min
import org.json.JSONObject

/**
 * Yields null for a missing array, a missing index, a non-number, NaN or infinity.
 */
private fun numberAt(hourly: JSONObject, key: String, i: Int): Double? {
    val v = hourly.optJSONArray(key)?.opt(i) as? Number ?: return null
    return v.toDouble().takeIf { it.isFinite() }
}

private fun addHazard(now: Long, list: MutableList<ForecastHazard1224>, rain: Double?, wind: Double?, temp: Double?, start: Long, end: Long, cats: List<String>) {
    // Keeps windows that have not ended, start within 12 hours ahead and start no more than an
    // hour back; an empty label list adds nothing.
    if (cats.isEmpty() || end <= now || start > now + 43_200 || start < now - 3_600) return
    list += ForecastHazard1224(start, end, cats, rain, wind, temp)
}

internal fun forecastHazard1224(hourly: JSONObject, now: Instant): ForecastHazard1224? {
    val times = hourly.optJSONArray("time") ?: return null
    val nowEpoch = now.epochSecond
    val hours = mutableListOf<ForecastHazard1224>()
    // At most 384 hourly entries (16 days) are read; entries with a non-numeric time are skipped.
    for (i in 0 until min(times.length(), 16 * 24)) {
        val start = (times.opt(i) as? Number ?: continue).toLong()
        val code = numberAt(hourly, "weather_code", i)?.toInt()
        val rain = numberAt(hourly, "precipitation", i)
        val wind = numberAt(hourly, "wind_gusts_10m", i)
        val temp = numberAt(hourly, "temperature_2m", i)
        val ongoing = mutableListOf<String>()
        when (code) {
            96, 99 -> ongoing += "možna nevihta s točo"
            95, 97 -> ongoing += "možna nevihta"
            56, 57, 66, 67 -> ongoing += "možna poledica"
            75, 86 -> ongoing += "močno sneženje"
            65, 82 -> ongoing += "močan dež ali naliv"
        }
        if (temp != null && temp >= 35.0) ongoing += "napovedana visoka temperatura (vsaj 35 °C)"
        val impending = mutableListOf<String>()
        if (rain != null && rain >= 15.0) impending += "močan naliv"
        if (wind != null && wind >= 60.0) impending += "močni sunki vetra"
        // Window runs from the hour's timestamp T to T+3600.
        addHazard(nowEpoch, hours, rain, wind, temp, start, start + 3_600, ongoing)
        // Heavy rain or gusts at hour T are flagged as impending, so the window is the preceding
        // hour [T−3600, T).
        addHazard(nowEpoch, hours, rain, wind, temp, start - 3_600, start, impending)
    }
    // Ties on start go to the shorter window; null when no candidate survived.
    return hours.minWithOrNull(compareBy<ForecastHazard1224> { it.start }.thenBy { it.end })
}
