/*
 * Requests a single current location fix and stores it as a latitude and longitude pair, reporting
 * progress through status. The Task listeners run after this function has already returned. For
 * that reason the success listener checks again whether a position or manual coordinates exist and
 * whether the start day has changed before it writes anything.
 */
package si.fenvania.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.requestLocation134(
    context: Context,
    status: MutableState<String>,
    position: MutableState<Pair<Double, Double>?>,
    manualLat135: MutableState<String>,
    manualLon135: MutableState<String>,
    startDay135: MutableState<String>
) {
    // Without the coarse-location grant the function returns before touching status.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    status.value = "Pridobivam lokacijo …"
    try {
        // The null cancellation token means this request cannot be cancelled from here. The
        // returned Task delivers its result or error through the listeners.
        LocationServices.getFusedLocationProviderClient(context).getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                // Ne prepisuj kasne GPS lokacije, če je uporabnik medtem ročno vnesel koordinate ali spremenil dan.
                if (location != null && position.value == null && manualLat135.value.isBlank() && manualLon135.value.isBlank() && startDay135.value == today122()) {
                    // Because this runs only while position is still null, a fix that is already
                    // stored is never replaced.
                    position.value = Pair(location.latitude, location.longitude)
                    status.value = "Lokacija je shranjena."
                }
            }
            .addOnFailureListener { status.value = "GPS ni dosegljiv. Koordinate lahko vneseš ročno." }
    } catch (e: SecurityException) { status.value = "Lokacija ni dovoljena." }
}
