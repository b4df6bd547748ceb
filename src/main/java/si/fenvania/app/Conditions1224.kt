/*
 * Checks weather for the saved water and may post one combined notice. It reads coordinates and
 * toggles from preferences, fetches an hourly forecast, stores a recent current temperature and
 * derives a forecast hazard. It then fetches ARSO warnings for each region returned for the point.
 * The water key read at the start is compared again after network steps, and the run stops with
 * true if it changed. The result is false only when some remote data could not be read, so the
 * caller can retry.
 */
package si.fenvania.app

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.CancellationException

internal fun checkConditions1224(
    c: Context,
    client: OkHttpClient,
    forecastBase: String = "https://api.open-meteo.com/v1/forecast",
    warningBase: String = "https://meteo.arso.gov.si/uploads/probase/www/warning/text/sl/",
    now: Instant = Instant.now(),
): Boolean {
    Languages1222.init(c)
    val prefs = Notices1224.prefs(c)
    // With no saved latitude or with all three toggles off there is nothing to check, so true is
    // returned and no retry is asked for.
    if (!prefs.contains("lat") || (!prefs.getBoolean("weather", false) && !prefs.getBoolean("dawn", false) && !prefs.getBoolean("dusk", false))) return true
    // This key is compared with the live one by checkConditions1224Current, so results are never
    // written for a water chosen during the run.
    val key = Notices1224.waterKey(c); val water = prefs.getString("water", "") ?: ""
    val lat = prefs.getFloat("lat", 0f).toDouble(); val lon = prefs.getFloat("lon", 0f).toDouble()
    // Bad coordinates return true, because a retry would read the same values again.
    if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return true
    val warnings = ArrayList<ArsoWarning1224>()
    var weatherHazard: ForecastHazard1224? = null
    var external = false
    // Cancellation is rethrown so that a stopped worker is not counted as missing data.
    val root = try {
        JSONObject(checkConditions1224Read(client, "$forecastBase?latitude=$lat&longitude=$lon&current=temperature_2m&hourly=weather_code,precipitation,wind_gusts_10m,temperature_2m&forecast_days=2&wind_speed_unit=kmh&precipitation_unit=mm&timeformat=unixtime&timezone=Europe%2FLjubljana"))
    } catch (cause: CancellationException) { throw cause } catch (_: Exception) { external = true; null }
    if (root != null) {
        if (!checkConditions1224Current(c, key)) return true
        root.optJSONObject("current")?.let { currentWeather ->
            try {
                val temperature = (currentWeather.opt("temperature_2m") as? Number)?.toDouble()?.takeIf(Double::isFinite) ?: return@let
                // The time is in unix seconds because the request asks for that format, so it is
                // scaled to milliseconds here.
                val epoch = (currentWeather.opt("time") as? Number)?.toLong()?.times(1000)?.takeIf { it > 0 } ?: return@let
                val ageMs = now.toEpochMilli() - epoch
                // The value is stored only if its age is between -15 and +120 minutes. For
                // example, a reading from 90 minutes ago is kept, but one from 150 minutes ago is
                // dropped.
                if (ageMs in -15 * 60 * 1000..120 * 60 * 1000) prefs.edit().putString("temperature", temperature.toString()).putLong("weather-at", epoch).apply()
            } catch (cause: CancellationException) { throw cause } catch (_: Exception) { external = true }
        }
        // A failure while reading current values also skips the hourly forecast.
        if (!external) try { weatherHazard = forecastHazard1224(root.getJSONObject("hourly"), now) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { external = true }
    }
    // Users with only dawn or dusk enabled stop here without fetching warnings. A failed forecast
    // still returns false so the work is retried.
    if (!checkConditions1224Current(c, key) || !prefs.getBoolean("weather", false)) return !external
    val regions = arsoWarningRegions1224(c, lat, lon)
    // A failing region sets external but does not stop the other regions. The key and the toggle
    // are checked again before each fetch.
    regions.forEach { region -> if (!checkConditions1224Current(c, key) || !prefs.getBoolean("weather", false)) return true; try { warnings += arsoWarnings1224(checkConditions1224Read(client, "$warningBase" + "warning_SLOVENIA_" + region + "_latest_CAP.xml"), lat, lon, now) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { external = true } }
    if (!checkConditions1224Current(c, key) || !prefs.getBoolean("weather", false)) return true
    // Duplicates share start, end and headline. The order puts the highest severity first and
    // breaks ties by earliest start.
    val valid = warnings.distinctBy { Triple(it.start, it.end, it.headline) }.sortedWith(compareByDescending<ArsoWarning1224> { it.severity }.thenBy { it.start })
    // With nothing to report, only the status is saved. An outage takes priority over the
    // empty-region message.
    if (valid.isEmpty() && weatherHazard == null) { prefs.edit().putString("weather-status", if (external) "Del vremenskih podatkov ni dosegljiv. Preverjanje bo ponovljeno." else if (regions.isEmpty()) "Modelska napoved je osve\u017eena. Uradna opozorila ARSO so podprta za Slovenijo." else "Vremenska napoved in opozorila ARSO so osve\u017eeni.").apply(); return !external }
    val body = buildString {
        append(now.atZone(fishingZone).toLocalTime().withSecond(0).withNano(0).toString()).append(" \u00b7 ").append(Notices1224.temperature(c)).append(". ")
        // At most four warnings are included, and blank descriptions and instructions are skipped.
        valid.take(4).forEach { warning -> val start = warning.start.atZone(fishingZone); val end = warning.end.atZone(fishingZone); append(trf134("ARSO: {headline}. Velja {start_date} {start_time}\u2013{end_date} {end_time}. ", "headline" to warning.headline, "start_date" to start.toLocalDate(), "start_time" to start.toLocalTime(), "end_date" to end.toLocalDate(), "end_time" to end.toLocalTime())); if (warning.description.isNotBlank()) append(warning.description).append(' '); if (warning.instruction.isNotBlank()) append(warning.instruction).append(' ') }
        weatherHazard?.let { hazard ->
            val time = Instant.ofEpochSecond(hazard.start).atZone(fishingZone)
            val categories = hazard.categories.joinToString(", ") { tr(it) }
            // Missing forecast values are shown as a dash.
            append(trf134("Modelska napoved Open-Meteo: {categories} \u00b7 predvideno od {date} {time} \u00b7 sunki {wind} km/h \u00b7 padavine {rain} mm/h \u00b7 temperatura {temperature} \u00b0C. Napoved ni potrditev nevarnosti.", "categories" to categories, "date" to time.toLocalDate(), "time" to time.toLocalTime(), "wind" to (hazard.wind ?: "\u2014"), "rain" to (hazard.rain ?: "\u2014"), "temperature" to (hazard.temperature ?: "\u2014")))
        }
        if (external) append(' ').append(tr("Del vremenskih podatkov trenutno ni dosegljiv."))
    }.take(12_000)
    // The notice id holds the key and the whole hour since the epoch, so epochSecond 7200 to 10799
    // all give 2.
    Notices1224.notify(c, "weather", "weather:$key:${now.epochSecond/3600}", "$water \u00b7 ${tr(if (valid.isEmpty()) "Vremenska napoved" else "Opozorilo ARSO")}", body, expectedWaterKey = key)
    prefs.edit().putString("weather-status", if (external) "Del vremenskih podatkov ni dosegljiv. Preverjanje bo ponovljeno." else if (regions.isEmpty()) "Modelska napoved je osve\u017eena. Uradna opozorila ARSO so podprta za Slovenijo." else "Vremenska napoved in opozorila ARSO so osve\u017eeni.").apply()
    return !external
}

private fun checkConditions1224Current(context: Context, key: String) = Notices1224.waterKey(context) == key

/**
 * Any non-2xx response, including a redirect, throws. The body is read through readLimited with a
 * 1,048,576-byte cap and decoded as UTF-8.
 */
private fun checkConditions1224Read(client: OkHttpClient, url: String): String = client.newCall(Request.Builder().url(url).build()).execute().use { response -> if (!response.isSuccessful) throw IllegalStateException("Check failed."); val body = response.body ?: throw IllegalStateException("Ni podatkov"); body.byteStream().use { String(readLimited(it, 1_048_576), Charsets.UTF_8) } }
