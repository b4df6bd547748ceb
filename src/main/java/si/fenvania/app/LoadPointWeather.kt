/*
 * Loads weather for the selected water into shared Compose state, serving from an expiring cache
 * keyed by "lat,lon" when it can. Result, message and loading flag are reset first, so a missing
 * selection or non-finite coordinates leave everything blank. A SupabaseApi uses its own call, and
 * other APIs get a bearer-token request.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class LoadPointWeather(private val pointWeatherCache: ExpiringCache<String, ContextData>, private val api: Api, private val token: String, private val pointWeather: MutableState<ContextData?>, private val weatherMessage: MutableState<String>, private val pointWeatherLoading: MutableState<Boolean>, private val selected: MutableState<MapWater?>) {
    suspend operator fun invoke() {
        pointWeather.value = null; weatherMessage.value = ""; pointWeatherLoading.value = false; val water = selected.value ?: return
        if (!water.lat.isFinite() || !water.lon.isFinite()) return
        val cacheKey = "${water.lat},${water.lon}"
        // A cache hit returns without ever raising the loading flag.
        pointWeatherCache.get(cacheKey)?.let { cached -> pointWeather.value = cached; return }
        pointWeatherLoading.value = true
        try {
            val weather = if (api is SupabaseApi) api.weatherAt(water.lat, water.lon) else api.context("Bearer $token", water.lat, water.lon)
            pointWeather.value = weather
            // A reply with neither temperature nor pressure is still shown but not cached, so the
            // next call retries.
            when { weather.temperature_c == null && weather.pressure_hpa == null -> weatherMessage.value = "Vremenski vir trenutno ni dosegljiv."; else -> pointWeatherCache.put(cacheKey, weather) }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { weatherMessage.value = "Vremenski podatki trenutno niso dosegljivi." } finally { pointWeatherLoading.value = false }
    }
}
