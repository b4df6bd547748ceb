/*
 * Schedules and cancels exact wake-up alarms that broadcast solar events to
 * SolarAlarmReceiver1224. Each alarm is keyed by an event id placed in the intent's data URI.
 * Every scheduled id is remembered in the "solar-alarm-ids" preference set, so cancel can find and
 * clear every alarm later.
 */
package si.fenvania.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.Data

object SolarAlarms1224 {
    /**
     * Below Android 12 (S) exact alarms need no special permission; from S on,
     * canScheduleExactAlarms decides.
     */
    fun allowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    private fun intent(c: Context, id: String) =
        Intent(c, SolarAlarmReceiver1224::class.java).setData(Uri.parse("si.fenvania.app://solar/${Uri.encode(id)}"))
    fun cancel(c: Context) {
        val preferences = Notices1224.prefs(c); val manager = c.getSystemService(AlarmManager::class.java)
        preferences.getStringSet("solar-alarm-ids", emptySet()).orEmpty().forEach { id ->
            PendingIntent.getBroadcast(c, 0, intent(c, id), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                ?.also { manager.cancel(it); it.cancel() }
        }
        preferences.edit().remove("solar-alarm-ids").apply()
    }
    fun schedule(c: Context, id: String, at: Long, data: Data) {
        if (!allowed(c)) return
        val pending = PendingIntent.getBroadcast(c, 0,
            intent(c, id).putExtra("kind", data.getString("kind")).putExtra("water_key", data.getString("water_key"))
                .putExtra("before", data.getBoolean("before", false)).putExtra("at", at).putExtra("event", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            c.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            // The id is recorded only after setExactAndAllowWhileIdle succeeds; on
            // SecurityException the PendingIntent is cancelled and nothing is stored.
            val preferences = Notices1224.prefs(c); val ids = preferences.getStringSet("solar-alarm-ids", emptySet()).orEmpty().toMutableSet(); ids += id
            preferences.edit().putStringSet("solar-alarm-ids", ids).apply()
        } catch (_: SecurityException) { pending.cancel() }
    }
}
