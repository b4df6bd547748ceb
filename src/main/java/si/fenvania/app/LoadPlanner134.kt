/*
 * Loads the planner in order: the config, the lakes, the favorites, a per-account preferences file
 * and its recent list, then the plans and the checklist. Each result is written into the Compose
 * state passed in. Any failure other than cancellation marks the controller unavailable, and ready
 * is set whether the load succeeds or not.
 */
package si.fenvania.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

internal suspend fun loadPlanner134(service: SupabaseApi, auth: String, context: Context, controller: Planner134Controller, times135: MutableState<Boolean>,
 waters: MutableState<List<Lake>>, favorites: MutableState<List<Int>>, prefs: MutableState<SharedPreferences?>, recent: MutableState<List<Int>>,
 plans: MutableState<List<JsonObject>>, checklist: MutableState<JsonObject>) {
 try {
  val settings = service.journal134(auth, "config")
  // Without a version 134 config the planner stays unavailable
  if (settings.isJsonObject && settings.asJsonObject.str("version") == "134") times135.value = settings.asJsonObject.flag("trip_times135") else return
  waters.value = service.lakes(auth)
  // A failed favorites call is tolerated and gives an empty list instead of aborting the load.
  favorites.value = runCatching { service.favorites1222(auth) }.getOrDefault(emptyList())
  val account = service.accountId1222(auth)
  prefs.value = context.getSharedPreferences("planner134-${DiskCache1224.digest(account)}", Context.MODE_PRIVATE)
  // The stored value holds comma-separated ids, and entries that are not integers are dropped, so
  // "3,x,7" gives [3, 7].
  recent.value = prefs.value?.getString("recent", "").orEmpty().split(',').mapNotNull { it.toIntOrNull() }
  reloadPlanner134(service, auth, plans, checklist)
  controller.available = true
 } catch (cause: CancellationException) { throw cause } catch (e: Exception) { controller.available = false } finally { controller.ready = true }
}
