package si.fenvania.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.workDataOf

/**
 * Receives the exact alarms of SolarAlarms1224 and delivers them like SolarNoticeWorker1224, from
 * the extras the alarm was set with.
 */
class SolarAlarmReceiver1224 : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        deliverSolar1224(context, workDataOf(
            "kind" to intent.getStringExtra("kind"), "water_key" to intent.getStringExtra("water_key"),
            "before" to intent.getBooleanExtra("before", false), "at" to intent.getLongExtra("at", 0L),
            "event" to intent.getStringExtra("event")))
    }
}
