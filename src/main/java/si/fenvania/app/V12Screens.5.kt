/*
 * Wraps reads and writes of Compose state holders for a water screen and builds two shared
 * operations on them. The refresh loads a water record by catalog URL, stores it, then fills the
 * catch list for that record's lake, or empties the list when there is no token. The task runner
 * sets a busy flag before launching and clears it when the block ends, so calls made meanwhile are
 * dropped.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readWaterObject(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun setWaterObject(state: MutableState<JsonObject?>, value: JsonObject?) {
  state.value = value
}

private fun readStatus(state: MutableState<String>): String = state.value

private fun setStatus(state: MutableState<String>, value: String) {
  state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPhotoUri(state: MutableState<Uri?>): Uri? = state.value

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readCatches(state: MutableState<List<CatchItem>>): List<CatchItem> = state.value

private fun setCatches(state: MutableState<List<CatchItem>>, value: List<CatchItem>) {
  state.value = value
}

private fun readSelectedCatch(state: MutableState<CatchItem?>): CatchItem? = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readHint(state: MutableState<String>): String = state.value

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPendingPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? =
    state.value

// Loads the water record, then keeps only the user's catches from the same lake.
internal suspend fun sharedWaterScreenRefresh(
    api: SupabaseApi,
    token: String?,
    catalogUrl: String,
    waterState: MutableState<JsonObject?>,
    catchesState: MutableState<List<CatchItem>>,
) {
  val response =
      api.v12(token, "water", mapOf("catalog_url" to catalogUrl)).asJsonObject
  setWaterObject(waterState, response)
  // With no token, catches are not fetched and the list is cleared, so an earlier list is not
  // kept.
  if (token == null) {
    setCatches(catchesState, emptyList())
    return
  }
  val all = api.catches(token)
  // A missing or JSON-null lake_id yields null, so only catches whose lake_id is also null match;
  // with lake_id 7, only catches with lake_id 7 are kept.
  val lakeId = readWaterObject(waterState)?.get("lake_id")?.let { if (it.isJsonNull) null else it.asInt }
  setCatches(catchesState, all.filter { catch -> catch.lake_id == lakeId })
}

// Runs the block unless another task is still busy; a failure message goes to the status.
private fun sharedWaterScreenTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    block: suspend () -> Unit,
) {
  if (readBusy(busy)) return
  // The flag is set before launch, so a second call made before the coroutine starts already
  // returns early.
  setBusy(busy, true)
  scope.launch {
    try {
      block()
    } catch (error: Exception) {
      // A null message becomes an empty status string.
      setStatus(status, error.message.orEmpty())
    } finally {
      setBusy(busy, false)
    }
  }
}

/**
 * Checks the flag but never sets it, so the function runs directly and is not marked busy.
 */
private fun invokeIfNotBusy(function: () -> Unit, busy: MutableState<Boolean>) {
  if (!readBusy(busy)) function()
}
