package si.fenvania.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Centralized local notices for fishing catches, weather and dawn/dusk timers.
object Notices1224 {
    /**
     * One private preferences file holds the notice switches, the selected water, the cached solar
     * times and the sent markers, and every method here reads or writes it.
     */
    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("notices1224", Context.MODE_PRIVATE)

    /**
     * Builds an identity for the selected water from its name and stored float coordinates, for
     * example "Sava:46.05:14.5", or ":0.0:0.0" when nothing is stored. schedule stamps it into
     * work data and notify compares it against the stored value.
     */
    fun waterKey(c: Context): String =
        prefs(c).run { "${getString("water", "")}:${getFloat("lat", 0f)}:${getFloat("lon", 0f)}" }

    /**
     * Alarms and all notice work are cancelled before the preferences are cleared, and geofences
     * are rebuilt only after the clear, so rebuild sees the emptied settings.
     */
    @Synchronized fun logout(c: Context) {
        SolarAlarms1224.cancel(c)
        val wm = WorkManager.getInstance(c)
        wm.cancelAllWorkByTag("rd-solar1224")
        wm.cancelUniqueWork("rd-solar-refresh1224")
        wm.cancelUniqueWork("rd-solar-now1224")
        wm.cancelUniqueWork("rd-conditions1224")
        wm.cancelUniqueWork("rd-conditions-now1224")
        prefs(c).edit().clear().apply()
        WaterGeofences1224.rebuild(c)
    }

    /**
     * Refreshes only when a location is stored and dawn or dusk is on. REPLACE drops a pending run
     * of the same name, so only the newest request waits for a network.
     */
    fun refreshSolar(c: Context) {
        val prefs = prefs(c)
        if (!prefs.contains("lat") ||
                (!prefs.getBoolean("dawn", false) && !prefs.getBoolean("dusk", false))) return
        WorkManager.getInstance(c).enqueueUniqueWork("rd-solar-now1224",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SolarRefreshWorker1224>()
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
    }

    /**
     * Coordinates are compared as floats because they are stored as floats. Unset lat and lon
     * default to NaN, which equals nothing, so the first call always counts as a change.
     */
    @Synchronized fun current(c: Context, name: String, lat: Double, lon: Double) {
        // Ignore invalid coordinates.
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0)
            return
        val prefs = prefs(c)
        val changed = prefs.getString("water", "") != name ||
                prefs.getFloat("lat", Float.NaN) != lat.toFloat() ||
                prefs.getFloat("lon", Float.NaN) != lon.toFloat()
        // Drop alarms and weather data that belong to the previous water.
        if (changed) {
            // Queued dawn and dusk work for the old water is cancelled here, and schedule then
            // queues work for the new one.
            WorkManager.getInstance(c).cancelAllWorkByTag("rd-solar1224")
            prefs.edit().remove("weather-at").remove("temperature").apply()
        }
        prefs.edit().putString("water", name)
            .putFloat("lat", lat.toFloat()).putFloat("lon", lon.toFloat()).apply()
        // schedule runs on every call because it rebuilds alarms from the stored values, while the
        // network refreshes and geofence rebuild run only on a change.
        schedule(c)
        if (changed) {
            refreshConditions(c)
            refreshSolar(c)
            if (prefs.getBoolean("tracking", false)) WaterGeofences1224.rebuild(c)
        }
    }

    /**
     * Conditions are fetched when weather, dawn or dusk is on. Otherwise a pending immediate run
     * is cancelled so it cannot fire for a disabled setting.
     */
    fun refreshConditions(c: Context) {
        val prefs = prefs(c)
        val work = WorkManager.getInstance(c)
        if (!prefs.contains("lat") ||
                (!prefs.getBoolean("weather", false) &&
                        !prefs.getBoolean("dawn", false) &&
                        !prefs.getBoolean("dusk", false))) {
            work.cancelUniqueWork("rd-conditions-now1224")
            return
        }
        work.enqueueUniqueWork("rd-conditions-now1224", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ConditionsWorker1224>().setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }

    /**
     * Periodic work uses KEEP, so repeated calls do not restart the 12-hour or 1-hour period.
     * Per-event work is built only from cached solar times, so a day without a cache entry is
     * skipped until a refresh stores one.
     */
    @Synchronized fun schedule(c: Context) {
        val prefs = prefs(c)
        val work = WorkManager.getInstance(c)
        // Alarms are rebuilt from scratch below.
        SolarAlarms1224.cancel(c)
        // Only disabled kinds lose their queued work. Enabled kinds keep it, because the per-event
        // enqueue below uses KEEP.
        listOf("dawn", "dusk").forEach {
            if (!prefs.getBoolean(it, false)) work.cancelAllWorkByTag("rd-solar1224-$it")
        }
        val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()
        if (prefs.getBoolean("dawn", false) || prefs.getBoolean("dusk", false)) {
            work.enqueueUniquePeriodicWork("rd-solar-refresh1224",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SolarRefreshWorker1224>(
                    12, TimeUnit.HOURS).setConstraints(network).build())
        } else {
            work.cancelUniqueWork("rd-solar-refresh1224")
            work.cancelUniqueWork("rd-solar-now1224")
        }
        if (prefs.getBoolean("weather", false) || prefs.getBoolean("dawn", false) ||
                prefs.getBoolean("dusk", false)) {
            work.enqueueUniquePeriodicWork("rd-conditions1224",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ConditionsWorker1224>(1, TimeUnit.HOURS)
                    .setConstraints(network).build())
        } else {
            work.cancelUniqueWork("rd-conditions1224")
            work.cancelUniqueWork("rd-conditions-now1224")
        }
        // With no stored location there is nothing to time, but the periodic work above is still
        // set up.
        if (!prefs.contains("lat")) return
        val today = LocalDate.now(fishingZone)
        val lat = prefs.getFloat("lat", 0f).toDouble()
        val lon = prefs.getFloat("lon", 0f).toDouble()
        val water = prefs.getString("water", "") ?: ""
        // Offsets 0 to 3 cover today and the next three days in fishingZone.
        repeat(4) { offset ->
            val day = today.plusDays(offset.toLong())
            // The cached value is split on "|" into a sunrise and a sunset instant. A missing
            // entry or a parse failure yields null, and that day is skipped.
            val times = runCatching {
                val cacheKey = "solar:$day:${lat.toFloat()}:${lon.toFloat()}"
                // Sunrise and sunset times cached by the ARSO worker.
                val cached = prefs.getString(cacheKey, null)?.split("|")
                    ?: error("ARSO še ni shranjen")
                Instant.parse(cached[0]) to Instant.parse(cached[1])
            }.getOrNull() ?: return@repeat
            listOf("dawn" to times.first, "dusk" to times.second)
                .forEach { (kind, sun) ->
                if (!prefs.getBoolean(kind, false)) return@forEach
                // One notice an hour before the event and one at the event.
                listOf(true, false).forEach { early ->
                    val at = if (early) sun.minusSeconds(3_600) else sun
                    // For a sunset at 20:00 the early notice is at 19:00. If it is now 19:30, the
                    // early delay is negative and only the 20:00 notice is queued.
                    val delay = at.toEpochMilli() - System.currentTimeMillis()
                    if (delay > 0) {
                        // The event id is the same on every call for a given water, kind, day and
                        // offset. KEEP therefore does not duplicate work, and notify's sent marker
                        // is keyed by it.
                        val event = "${waterKey(c)}:$kind:$day:$early"
                        val data = workDataOf("water" to water, "water_key" to waterKey(c),
                            "kind" to kind, "before" to early,
                            "at" to at.toEpochMilli(), "event" to event)
                        work.enqueueUniqueWork("rd-solar:$event", ExistingWorkPolicy.KEEP,
                            OneTimeWorkRequestBuilder<SolarNoticeWorker1224>()
                                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                                .setInputData(data)
                                .addTag("rd-solar1224")
                                .addTag("rd-solar1224-$kind")
                                .build())
                        // The same event is registered both as work and as an alarm. The sent
                        // marker in notify lets only the first of them post.
                        SolarAlarms1224.schedule(c, event, at.toEpochMilli(), data)
                    }
                }
            }
        }
    }

    @Synchronized fun notify(
        c: Context, kind: String, event: String, title: String, text: String,
        catchId: Int? = null, expectedWaterKey: String? = null,
    ) {
        // A catch notice needs a valid catch id.
        if (kind == "catches" && catchId?.let { it <= 0 } != false) return
        // Skip notices created for a previously selected water.
        if (expectedWaterKey != null && waterKey(c) != expectedWaterKey) return
        val prefs = prefs(c)
        // Each kind posts only while the boolean preference of the same name is on.
        if (!prefs.getBoolean(kind, false)) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        // This marker, set after posting, keeps repeated workers and alarms for one event from
        // notifying twice.
        if (prefs.getBoolean("sent:$event", false)) return
        val manager = c.getSystemService(NotificationManager::class.java)
        val channel = when (kind) {
            "weather" -> "rd-weather"
            "dawn", "dusk" -> "rd-solar"
            else -> "rd-catches"
        }
        // Calling this for a channel that already exists does not change the importance the
        // channel was first created with.
        manager.createNotificationChannel(NotificationChannel(channel,
            tr(when (channel) {
                "rd-weather" -> "Vremenske napovedi"
                "rd-solar" -> "Zora in mrak"
                else -> "Novi ulovi"
            }), if (kind == "weather") NotificationManager.IMPORTANCE_HIGH
            else NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(c, MainActivity::class.java)
                // Open the app on the saved water.
                .putExtra("rd_water", JSONObject().put("name", prefs.getString("water", ""))
                    .put("lat", prefs.getFloat("lat", 0f))
                    .put("lon", prefs.getFloat("lon", 0f)).toString())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Unique data keeps each event's PendingIntent distinct.
            .setData(Uri.parse("si.fenvania.app://notification/${Uri.encode(event)}"))
        // Only catch notices carry the catch id, so the app can open that catch.
        if (kind == "catches" && catchId != null && catchId > 0) {
            intent.putExtra("rd_catch", catchId)
        }
        // The request code is the event hash. The per-event data URI keeps two PendingIntents
        // apart even if their hashes collide.
        val pending = PendingIntent.getActivity(c, event.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val color = when (kind) {
            "weather" -> 0xffda6b25.toInt()
            "dawn", "dusk" -> 0xffd5ab3f.toInt()
            else -> 0xff145a3d.toInt()
        }
        val notification = NotificationCompat.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_stat_fish1224).setColor(color)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build()
        // The tag and id come from the event, so a second post for the same event replaces the
        // first notification rather than adding another.
        manager.notify("rd:$event", event.hashCode(), notification)
        prefs.edit().putBoolean("sent:$event", true)
            .putLong("sent-at:$event", System.currentTimeMillis()).apply()
        // Keep the number of stored sent markers bounded.
        val keys = prefs.all.keys.filter { it.startsWith("sent:") }
            .sortedBy { prefs.getLong("sent-at:${it.removePrefix("sent:")}", 0L) }
        // Markers are ordered by the time they were stored, so the oldest are removed. For
        // example, 513 markers drop 129, leaving 384.
        if (keys.size > 512) prefs.edit().apply {
            // Removes the sent-at entry together with its marker, so neither is left behind.
            keys.take(keys.size - 384).forEach {
                remove(it); remove("sent-at:${it.removePrefix("sent:")}")
            }; apply()
        }
    }

    /**
     * The cached temperature is shown only if it was stamped within the last two hours (7,200,000
     * ms). A stamp in the future gives a negative difference and falls back to the unavailable
     * text, and the stamp time is shown in fishingZone to the minute.
     */
    fun temperature(c: Context): String {
        val prefs = prefs(c); val at = prefs.getLong("weather-at", 0L)
        return if (at > 0L && System.currentTimeMillis() - at in 0..7_200_000)
            "${prefs.getString("temperature", "—")} °C · podatek ${
                Instant.ofEpochMilli(at).atZone(fishingZone).toLocalTime().withSecond(0).withNano(0)}"
        else "Temperatura trenutno ni dosegljiva"
    }
}
