/*
 * Publishes a selected catch under the chosen fish, then clears the selection form, sets a status
 * message and reloads the water screen data. The class is a suspend lambda, so the caller chooses
 * the coroutine that runs it.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class PublishCatchAction(private val service: SupabaseApi,
 private val auth: String?, private val item: CatchItem,
 private val fishId: MutableState<String>, private val fishName: MutableState<String>,
 private val selected: MutableState<CatchItem?>, private val confirm: MutableState<Boolean>,
 private val status: MutableState<String>, private val catalogUrl: String, private val data: MutableState<JsonObject?>,
 private val own: MutableState<List<CatchItem>>) : suspend () -> Unit {
    /**
     * The request sends the current fishId and fishName with confirmed set to true; if the call
     * throws, nothing below runs.
     */
    override suspend operator fun invoke() { service.v1221(auth, "publish", mapOf("catch_id" to item.id, "fish_id" to fishId.value, "name" to fishName.value, "confirmed" to true))
        // The form is reset before the refresh, so it stays cleared even if reloading fails.
        selected.value = null; fishId.value = ""; fishName.value = ""; confirm.value = false; status.value = "Ulov je objavljen."
        sharedWaterScreenRefresh(service, auth, catalogUrl, data, own) }
}
