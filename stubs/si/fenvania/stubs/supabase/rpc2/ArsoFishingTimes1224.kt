// Stands for the edge function arso-fishing-times-1224 {latitude, longitude, date}: sunrise and sunset at that
// place and day by the standard sunrise equation (sun's centre 0.833° below the horizon), and the fishing times
// by the rule "arso-rise-minus1h-set-plus1h" (an hour before sunrise to an hour after sunset). A day without a
// sunrise or sunset there is 422.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object ArsoFishingTimes1224 : Action {
    override fun run(call: Call) = edge(call) {
        val body = call.jsonObject() ?: JsonObject()
        val latitude = body.get("latitude")?.asDouble?.takeIf { it in -90.0..90.0 } ?: invalid("latitude is required")
        val longitude = body.get("longitude")?.asDouble?.takeIf { it in -180.0..180.0 } ?: invalid("longitude is required")
        val date = body.text("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: invalid("invalid date: $it") }
            ?: LocalDate.now(fishingZone)
        val (sunrise, sunset) = sun(latitude, longitude, date) ?: throw Raised(422, "422", "no sunrise or sunset on $date")
        JsonObject().apply {
            addProperty("rule", "arso-rise-minus1h-set-plus1h")
            addProperty("date", date.toString())
            addProperty("latitude", latitude)
            addProperty("longitude", longitude)
            addProperty("sunrise", sunrise.toString())
            addProperty("sunset", sunset.toString())
            addProperty("fishing_start", sunrise.minusSeconds(3600).toString())
            addProperty("fishing_end", sunset.plusSeconds(3600).toString())
        }
    }

    /** Sunrise and sunset (to the second) by the sunrise equation; null when the sun stays up or down all day. */
    private fun sun(latitude: Double, longitude: Double, date: LocalDate): Pair<Instant, Instant>? {
        val rad = Math.PI / 180
        val n = (date.toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay()).toDouble()
        val meanNoon = n - longitude / 360
        val anomaly = (357.5291 + 0.98560028 * meanNoon).mod(360.0)
        val centre = 1.9148 * sin(anomaly * rad) + 0.02 * sin(2 * anomaly * rad) + 0.0003 * sin(3 * anomaly * rad)
        val ecliptic = (anomaly + centre + 180 + 102.9372).mod(360.0)
        val transit = 2451545.0 + meanNoon + 0.0053 * sin(anomaly * rad) - 0.0069 * sin(2 * ecliptic * rad)
        val declination = asin(sin(ecliptic * rad) * sin(23.4397 * rad))
        val cosHour = (sin(-0.833 * rad) - sin(latitude * rad) * sin(declination)) / (cos(latitude * rad) * cos(declination))
        if (cosHour < -1 || cosHour > 1) return null
        val hour = acos(cosHour) / rad / 360
        fun julian(day: Double) = Instant.ofEpochSecond(Math.round((day - 2440587.5) * 86400))
        return julian(transit - hour) to julian(transit + hour)
    }
}
