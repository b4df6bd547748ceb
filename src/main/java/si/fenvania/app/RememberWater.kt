package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * The planner's recent waters (the local rememberWater of JournalPlanner134): keeps the last 12
 * chosen waters, newest first.
 */
internal fun rememberWater(recent: MutableState<List<Int>>, prefs: MutableState<SharedPreferences?>, id: Int) {
    recent.value = (listOf(id) + recent.value.filter { it != id }).take(12)
    // Recent ids are stored as a comma-separated string. Before prefs is set, only the
    // in-memory list changes.
    prefs.value?.edit()?.putString("recent", recent.value.joinToString(","))?.apply()
}
