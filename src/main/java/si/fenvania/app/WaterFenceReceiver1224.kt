/*
 * Reacts to geofence broadcasts while tracking is on, comparing the triggering fix with waters
 * saved in preferences: one close match becomes the current water, otherwise only a status text is
 * stored.
 */
package si.fenvania.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent
import org.json.JSONArray

class WaterFenceReceiver1224: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val e = GeofencingEvent.fromIntent(intent) ?: return
        if (e.hasError()) return
        val p = Notices1224.prefs(context)
        if (!p.getBoolean("tracking", false)) return
        val l = e.triggeringLocation ?: return
        // Fixes without accuracy, or with an accuracy radius over 100 metres, stop here with a
        // prompt to confirm manually.
        if (!l.hasAccuracy() || l.accuracy > 100f) { p.edit().putString("geo-status", "Lokacija ni dovolj zanesljiva. Potrdi vodo ročno.").apply(); return }
        // Unparsable saved geofences end handling with no status change.
        val saved = runCatching { JSONArray(p.getString("geofences", "[]")) }.getOrNull() ?: return
        // Keeps saved waters whose distance from the fix is at most 300; every entry must hold
        // numeric lat and lon.
        val hit = (0 until saved.length()).map { saved.getJSONObject(it) }.filter { WaterGeofences1224.distance(l.latitude, l.longitude, it.getDouble("lat"), it.getDouble("lon")) <= 300f }
        // Only a single nearby water is selected automatically; otherwise the user has to confirm it.
        if (hit.size != 1) { p.edit().putString("geo-status", "V bližini je več voda. Potrdi pravo vodo na zemljevidu.").apply(); return }
        val water = hit.first()
        Notices1224.current(context, water.getString("name"), water.getDouble("lat"), water.getDouble("lon"))
        p.edit().putString("geo-status", "Voda je izbrana po trenutni lokaciji.").apply()
    }
}
