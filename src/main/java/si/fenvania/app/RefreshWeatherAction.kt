/*
 * Parses the latitude and longitude fields, fetches context data for that point, stores it as the
 * weather and reports success in the status.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

class RefreshWeatherAction(
    private val api: Api,
    private val auth: String,
    private val lat: MutableState<String>,
    private val lon: MutableState<String>,
    private val weather: MutableState<ContextData?>,
    private val status: MutableState<String>
) {
    suspend operator fun invoke() {
        // Expects both fields to be valid already, since a null parse result throws.
        val latitude = coordinateNumber134(lat.value, true)!!
        val longitude = coordinateNumber134(lon.value, false)!!
        weather.value = api.context(auth, latitude, longitude)
        status.value = "Vreme osveženo za vnesene koordinate."
    }
}
