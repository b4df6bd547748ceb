/*
 * Keeps the device's geofences in step with the stored tracking flag and location permission.
 * rebuild queues the worker, which calls register under a lock. register picks the catalog waters
 * nearest the stored position and replaces every fence tied to one shared broadcast PendingIntent.
 * It then saves the chosen waters, with their fence ids, under "geofences" in preferences.
 */
package si.fenvania.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONObject

object WaterGeofences1224 {
    /**
     * Background location is required only from API 29. Below that, fine location alone counts as
     * allowed.
     */
    fun allowed(c: Context): Boolean = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT<29 || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED)
    /**
     * The fixed request code and the same Intent give an equal PendingIntent on every call, so
     * remove calls match fences added earlier. FLAG_MUTABLE from API 31 lets the system add the
     * geofencing event extras.
     */
    fun intent(c: Context): PendingIntent = PendingIntent.getBroadcast(c, 1224, Intent(c, WaterFenceReceiver1224::class.java), PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT>=31) PendingIntent.FLAG_MUTABLE else 0)
    /**
     * REPLACE drops any queued or running rebuild, so only the latest one runs.
     */
    fun rebuild(c: Context) { WorkManager.getInstance(c).enqueueUniqueWork("rd-geofences1224", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(WaterFenceWorker1224::class.java).build()) }

    suspend fun register(c: Context) {
        val p = Notices1224.prefs(c); val client = LocationServices.getGeofencingClient(c)
        // With tracking off or permission missing, existing fences are removed and none are added.
        if (!p.getBoolean("tracking", false) || !allowed(c)) { client.removeGeofences(intent(c)).awaitFenceTask1224(); return }
        // These defaults apply when no position has been stored.
        val myLat = p.getFloat("lat",46.12f).toDouble(); val myLon = p.getFloat("lon",14.85f).toDouble()
        val allow = JSONObject(c.assets.open("catalog.json").bufferedReader().use { it.readText() }).getJSONArray("waters")
        // Builds the candidate list, then sorts it by distance from the stored position and keeps
        // the 90 nearest.
        val usable = buildList { for (i in 0 until allow.length()) {
            // Only the first candidate's coordinates are used. Waters with no candidate or with
            // import_excluded set are skipped.
            val w = allow.getJSONObject(i); val candidate = w.optJSONArray("candidates")?.optJSONObject(0)
            if (candidate == null || w.optBoolean("import_excluded", false)) continue
            add(JSONObject().put("name", w.getString("name")).put("lat", candidate.getDouble("lat")).put("lon", candidate.getDouble("lon")).put("url", w.getString("url")))
        } }.sortedBy { distance(myLat,myLon,it.getDouble("lat"),it.getDouble("lon")) }.take(90)
        // Each id is the digest of the water's url. The id is also put into the saved JSON, so
        // saved entries match the fence request ids.
        val saved = JSONArray(); val fences = usable.map { water ->
            val id = DiskCache1224.digest(water.getString("url")); water.put("id", id); saved.put(water)
            // Each fence is a 300 m circle that never expires. It fires on entry and after 60 s of
            // dwelling.
            Geofence.Builder().setRequestId(id).setCircularRegion(water.getDouble("lat"), water.getDouble("lon"), 300f).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(60_000).build()
        }
        // Old fences are removed first, so the new set replaces the previous one instead of adding
        // to it.
        client.removeGeofences(intent(c)).awaitFenceTask1224()
        // Checks the settings again, since they may have changed during the awaited removal. An
        // empty list leaves no fences at all.
        if (fences.isEmpty() || !p.getBoolean("tracking", false) || !allowed(c)) return
        // With a dwell initial trigger, a device already inside a region reports only after the
        // loitering delay.
        val request = GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL).addGeofences(fences).build()
        client.addGeofences(request, intent(c)).awaitFenceTask1224()
        // Tracking or permission may have changed while the fences were being added
        if (!p.getBoolean("tracking", false) || !allowed(c)) { client.removeGeofences(intent(c)).awaitFenceTask1224(); return }
        // Written only once the fences have stayed registered, so the saved list matches the live
        // fences.
        p.edit().putString("geofences", saved.toString()).putString("geo-status","Zaznavanje vode v ozadju je vključeno.").apply()
    }
    /**
     * Returns the distance in metres. Only element 0 of the results array is read.
     */
    fun distance(a: Double, b: Double, x: Double, y: Double): Float = FloatArray(1).also { Location.distanceBetween(a,b,x,y,it) }[0]
}
