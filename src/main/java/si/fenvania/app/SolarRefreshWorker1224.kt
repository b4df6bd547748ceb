/*
 * Fetches ARSO daylight times for today and the next three days and caches each pair in
 * preferences under "solar:<date>:<lat>:<lon>". It then deletes entries for past days, writes a
 * status message and reschedules notices through Notices1224.schedule. A waterKey snapshot taken
 * at the start stops the run early if the key changes before any fetch or write.
 */
package si.fenvania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SolarRefreshWorker1224(c: Context, p: WorkerParameters) :
    CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        val preferences = Notices1224.prefs(context)
        // With no stored location, or with both dawn and dusk off, there is nothing to fetch, so
        // it succeeds without a retry.
        if (!preferences.contains("lat") ||
            (!preferences.getBoolean("dawn", false) && !preferences.getBoolean("dusk", false))) {
            return@withContext Result.success()
        }
        val generation = Notices1224.waterKey(context)
        val lat = preferences.getFloat("lat", 0.0f); val lon = preferences.getFloat("lon", 0.0f)
        try {
            val current = NoticeSession1224.service(context)
            // With no session, the status asks the user to sign in, and success avoids pointless
            // retries.
            if (current == null) {
                preferences.edit().putString("solar-status",
                    "Za obnovitev časov ARSO se prijavi. Za obnovitev po ponovnem zagonu uporabi Zapomni si prijavo.")
                    .apply()
                return@withContext Result.success()
            }
            val today = LocalDate.now(fishingZone)
            var failed = false
            for (offset in 0L until 4L) {
                if (Notices1224.waterKey(context) != generation) return@withContext Result.success()
                val day = today.plusDays(offset).toString(); val key = "solar:$day:$lat:$lon"
                // Days already cached for this exact position are not fetched again.
                if (preferences.contains(key)) continue
                val json = try {
                    current.first.daylight(current.second, lat.toDouble(), lon.toDouble(), day)
                } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
                if (json == null) { failed = true; continue }
                try {
                    val times = arsoBoundaries1224(json, day, lat.toDouble(), lon.toDouble())
                    if (Notices1224.waterKey(context) != generation) return@withContext Result.success()
                    preferences.edit().putString(key, "${times.first}|${times.second}").apply()
                } catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
            }
            val edit = preferences.edit()
            preferences.all.keys.filter {
                // The ten characters after the prefix are an ISO date, and ISO dates compare as
                // strings in date order, so a lower value is a past day.
                it.startsWith("solar:") && it.substringAfter("solar:").take(10) < today.toString()
            }.forEach(edit::remove)
            edit.putString("solar-status", if (failed)
                "Časov ARSO ni mogoče osvežiti. Veljavni shranjeni opomniki ostanejo vključeni."
            else "Časi ARSO so osveženi.").apply()
            // Rescheduling runs even after partial failure, so cached times still drive notices
            // while a retry is requested.
            Notices1224.schedule(context)
            if (failed) Result.retry() else Result.success()
        } catch (error: CancellationException) { throw error } catch (_: Exception) { Result.retry() }
    }
}
