package si.fenvania.app

import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs
import si.fenvania.stubs.web.BigDataCloud
import si.fenvania.stubs.web.OpenMeteo
import si.fenvania.stubs.web.WebClock

// SupabaseApi's weather and place calls, with the app's own Open-Meteo and BigDataCloud URLs, against the stand-ins.
@RunWith(RobolectricTestRunner::class)
class WeatherStandInTest {
    @Before
    fun startStandIns() {
        // Resets before each test so seed data and the system clock are back, and a clock fixed by
        // an earlier test does not carry over.
        Stubs.start().reset()
    }

    @Test
    fun weatherAndPlaceAreTheStandInsValuesForThePoint() = runBlocking {
        val quarter = Instant.parse("2025-07-14T13:45:00Z")
        WebClock.clock = Clock.fixed(quarter.plusSeconds(400), ZoneOffset.UTC) // "current" is the last full quarter hour
        val lat = 46.3625; val lon = 14.0939
        fun value(name: String) = OpenMeteo.value(name, lat, lon, quarter)
        // City and municipality stay null here; the second check fills them from the place.
        val weather = ContextData(null, null, value("temperature_2m"), value("relative_humidity_2m"), value("surface_pressure"), value("weather_code").toInt())
        assertEquals(weather, SupabaseApi().weatherAt(lat, lon))

        val place = BigDataCloud.place(lat, lon)!!
        assertEquals(weather.copy(city = place.city, municipality = place.municipality), SupabaseApi().context("", lat, lon))
    }
}
