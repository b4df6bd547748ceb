/*
 * Fetches context data for the device's coordinates, stores it in the weather state, then sets a
 * status message.
 */
package si.fenvania.app

import android.location.Location

import androidx.compose.runtime.MutableState

internal suspend fun loadGpsWeather(
    api: Api,
    auth: String,
    loc: Location,
    weatherState: MutableState<ContextData?>,
    statusState: MutableState<String>
) {
    // If this call throws, neither state is changed.
    val data = api.context(auth, loc.latitude, loc.longitude)
    weatherState.value = data
    statusState.value = "GPS in vreme osvežena"
}
