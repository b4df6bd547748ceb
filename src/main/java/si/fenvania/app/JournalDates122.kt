package si.fenvania.app

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Today in fishingZone as yyyy-MM-dd, the form of session_date and of the date fields.
 */
fun today122(): String = LocalDate.now(fishingZone).toString()

/**
 * The local day (yyyy-MM-dd) and time (HH:mm) in zone, fishingZone when null, as a UTC instant
 * text. An original instant that still shows the same local minute is returned as is, so saving an
 * unchanged time keeps its seconds.
 */
fun catchInstant122(day: String, time: String, zone: ZoneId?, original: String?): String {
    val place = zone ?: fishingZone
    val local = LocalDateTime.parse("${day}T$time")
    if (original != null && Instant.parse(original).atZone(place).toLocalDateTime().withSecond(0).withNano(0) == local) return original
    return local.atZone(place).toInstant().toString()
}

/**
 * A fishing day or night as the user marked it: the date as d. M. yyyy and the period, such as
 * "3. 5. 2026 · Noč pred datumom". A date that does not parse is shown as stored; an unknown period
 * adds nothing.
 */
fun sessionLabel122(session: JsonObject): String {
    val date = session.str("session_date")
    val day = runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("d. M. yyyy")) }.getOrDefault(date)
    val period = when (session.str("period")) {
        "day" -> "Lovni dan"
        "night_before" -> "Noč pred datumom"
        "night_after" -> "Noč po datumu"
        else -> return day
    }
    return "$day · ${tr(period)}"
}
