/*
 * Runs the reload of sessions, waters and catches and turns any exception into the status text
 * instead of failing the calling coroutine.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun fishingDays122Load(
  api: SupabaseApi,
  auth: String,
  sessions: MutableState<List<JsonObject>>,
  context: Context,
  waters: MutableState<List<Lake>>,
  catches: MutableState<List<CatchItem>>,
  status: MutableState<String>,
) {
  try {
    fishingDays122Reload(api, auth, sessions, context, waters, catches, status)
  } catch (e: Exception) {
    // A null message becomes an empty status, which the status row treats as no status.
    status.value = e.message ?: ""
  }
}
