// Stands for Google Play services' fused location and geofencing (com.google.android.gms.location.LocationServices),
// whose Tasks all fail under Robolectric for want of the Play services app. A Robolectric shadow, registered for
// every test in src/test/resources/robolectric.properties:
// - getCurrentLocation answers with the newest last known location of the GPS and network providers of Robolectric's
//   LocationManager (set by a test or the start through ShadowLocationManager.setLastKnownLocation), null without one;
// - the geofencing client keeps the fences added with their PendingIntent; fire(context, location, transition) sends
//   each PendingIntent whose fences hold the location and take that transition, with the extras GeofencingEvent reads.
// Only what the app calls; the other client methods throw.
package si.fenvania.stubs.gms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        /** The registered fences by request id, each with the PendingIntent it was added with. */
        private val fences = LinkedHashMap<String, Pair<Geofence, PendingIntent>>()

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocation(context)

        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient = Geofencing

        @JvmStatic
        @Resetter
        fun reset() = fences.clear()

        /**
         * Fires the registered fences that hold [location] and take [transition] (Geofence.GEOFENCE_TRANSITION_*):
         * one broadcast per PendingIntent with the transition, those fences and the location. Returns their ids.
         */
        fun fire(context: Context, location: Location, transition: Int): List<String> {
            val hit = fences.values.filter { (fence, _) ->
                val distance = FloatArray(1)
                Location.distanceBetween(location.latitude, location.longitude, fence.latitude, fence.longitude, distance)
                distance[0] <= fence.radius && fence.transitionTypes and transition != 0
            }
            hit.groupBy({ it.second }, { it.first }).forEach { (pendingIntent, triggering) ->
                val list = ArrayList(triggering.map { fence ->
                    val parcel = Parcel.obtain()
                    try {
                        (fence as Parcelable).writeToParcel(parcel, 0)
                        parcel.marshall()
                    } finally {
                        parcel.recycle()
                    }
                })
                pendingIntent.send(context, 0, Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location))
            }
            return hit.map { it.first.requestId }
        }
    }

    private class FusedLocation(private val context: Context) : FusedLocationProviderClient {
        override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> {
            val manager = context.getSystemService(LocationManager::class.java)
            val newest = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
            return Tasks.forResult(newest)
        }

        override fun getApiKey() = unsupported()
        override fun getLastLocation() = unsupported()
        override fun getLastLocation(request: com.google.android.gms.location.LastLocationRequest) = unsupported()
        override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?) = unsupported()
        override fun getLocationAvailability() = unsupported()
        override fun requestLocationUpdates(request: com.google.android.gms.location.LocationRequest, executor: java.util.concurrent.Executor, listener: com.google.android.gms.location.LocationListener) = unsupported()
        override fun requestLocationUpdates(request: com.google.android.gms.location.LocationRequest, listener: com.google.android.gms.location.LocationListener, looper: android.os.Looper?) = unsupported()
        override fun requestLocationUpdates(request: com.google.android.gms.location.LocationRequest, callback: com.google.android.gms.location.LocationCallback, looper: android.os.Looper?) = unsupported()
        override fun requestLocationUpdates(request: com.google.android.gms.location.LocationRequest, executor: java.util.concurrent.Executor, callback: com.google.android.gms.location.LocationCallback) = unsupported()
        override fun requestLocationUpdates(request: com.google.android.gms.location.LocationRequest, pendingIntent: PendingIntent) = unsupported()
        override fun removeLocationUpdates(listener: com.google.android.gms.location.LocationListener) = unsupported()
        override fun removeLocationUpdates(callback: com.google.android.gms.location.LocationCallback) = unsupported()
        override fun removeLocationUpdates(pendingIntent: PendingIntent) = unsupported()
        override fun flushLocations() = unsupported()
        override fun setMockMode(mockMode: Boolean) = unsupported()
        override fun setMockLocation(location: Location) = unsupported()
        override fun requestDeviceOrientationUpdates(request: com.google.android.gms.location.DeviceOrientationRequest, executor: java.util.concurrent.Executor, listener: com.google.android.gms.location.DeviceOrientationListener) = unsupported()
        override fun requestDeviceOrientationUpdates(request: com.google.android.gms.location.DeviceOrientationRequest, listener: com.google.android.gms.location.DeviceOrientationListener, looper: android.os.Looper?) = unsupported()
        override fun removeDeviceOrientationUpdates(listener: com.google.android.gms.location.DeviceOrientationListener) = unsupported()
    }

    private object Geofencing : GeofencingClient {
        override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
            request.geofences.forEach { fences[it.requestId] = it to pendingIntent }
            return Tasks.forResult(null)
        }

        override fun removeGeofences(pendingIntent: PendingIntent): Task<Void?> {
            fences.values.removeAll { it.second == pendingIntent }
            return Tasks.forResult(null)
        }

        override fun getApiKey() = unsupported()
        override fun removeGeofences(requestIds: List<String>) = unsupported()
    }
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
