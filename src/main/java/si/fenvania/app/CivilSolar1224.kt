/*
 * Computes fishing windows that open an hour before sunrise and close an hour after sunset.
 * arsoBoundaries1224 checks a JSON payload's rule, date and coordinates before building a window.
 * fishingInterval1224 combines windows from a caller-supplied solar function into a day or a night
 * across adjacent dates.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs

fun fishingBoundaries1224(sunrise: Instant, sunset: Instant): Pair<Instant, Instant> {
    // Example: sunrise 05:00 and sunset 20:00 give 04:00 to 21:00; equal or reversed times fail
    // require.
    require(sunrise < sunset); return sunrise.minusSeconds(3_600) to sunset.plusSeconds(3_600)
}
fun arsoBoundaries1224(data: JsonObject, date: String, lat: Double, lon: Double): Pair<Instant, Instant> {
    require(str(data, "rule") == "arso-rise-minus1h-set-plus1h" && str(data, "date") == date) { "Časi niso za izbrani datum oziroma pravilo." }
    val sourceLat = data["latitude"]?.asDouble ?: error("Manjka lokacija ARSO"); val sourceLon = data["longitude"]?.asDouble ?: error("Manjka lokacija ARSO")
    // Each coordinate must match within 0.00001 degrees; NaN or infinite values fail.
    require(sourceLat.isFinite() && sourceLon.isFinite() && abs(sourceLat - lat) < 0.00001 && abs(sourceLon - lon) < 0.00001) { "Časi niso za izbrano vodo." }
    val rise = Instant.parse(str(data, "sunrise")); val set = Instant.parse(str(data, "sunset")); val day = LocalDate.parse(date)
    require(rise.atZone(fishingZone).toLocalDate() == day && set.atZone(fishingZone).toLocalDate() == day)
    return fishingBoundaries1224(rise, set)
}
suspend fun fishingInterval1224(
    date: LocalDate, period: String, solar: suspend (LocalDate) -> Pair<Instant, Instant>,
): Pair<Instant, Instant> {
    require(period in listOf("day", "night_before", "night_after")) { "Obdobje ni veljavno." }
    val start = if (period == "night_before") date.minusDays(1) else date
    val end = if (period == "night_after") date.plusDays(1) else date
    // For day, start equals end, so solar is called only once.
    val first = solar(start); val second = if (start == end) first else solar(end)
    // Night_before runs from the previous day's window end to today's window start; night_after
    // runs from today's end to the next day's start.
    val from = if (period == "day") first.first else first.second; val to = if (period == "day") second.second else second.first
    require(from < to) { "Zore ali mraka ni mogoče določiti." }; return from to to
}
