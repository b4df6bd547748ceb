package si.fenvania.app

import android.content.Context
import androidx.work.Data
import java.time.Instant

/**
 * Posts one dawn or dusk notice from the data that schedule gave the worker and the exact alarm.
 * The worker and the alarm carry the same event id, so notify posts it only once. The alarm data
 * has no water name, so the saved one stands in; a notice for another water is dropped by notify's
 * water-key check.
 */
fun deliverSolar1224(c: Context, data: Data) {
    Languages1222.init(c)
    val kind = data.getString("kind")?.takeIf { it == "dawn" || it == "dusk" } ?: return
    val event = data.getString("event") ?: return
    val at = data.getLong("at", 0L)
    val before = data.getBoolean("before", false)
    val water = data.getString("water") ?: Notices1224.prefs(c).getString("water", "") ?: ""
    // The early notice comes an hour before the event, so the event itself is an hour later.
    val time = Instant.ofEpochMilli(if (before) at + 3_600_000 else at).atZone(fishingZone).toLocalTime().withSecond(0).withNano(0)
    val title = "$water \u00b7 ${tr(if (kind == "dawn") "Zora" else "Mrak")}"
    val text = trf134(when {
        kind == "dawn" && before -> "Zora bo \u010dez eno uro, ob {time}."
        kind == "dawn" -> "Zdaj je zora ({time})."
        before -> "Mrak bo \u010dez eno uro, ob {time}."
        else -> "Zdaj je mrak ({time})."
    }, "time" to time) + " " + tr("\u010cas po metodi ARSO je samo informativen.")
    Notices1224.notify(c, kind, event, title, text, expectedWaterKey = data.getString("water_key"))
}
