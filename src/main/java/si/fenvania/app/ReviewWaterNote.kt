/*
 * Loads a water's remote note into Compose state, with busy and error tracking.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown to keep coroutine cancellation working; other failures become status
 * text, and busy always clears.
 */
internal suspend fun reviewWaterNote(api: SupabaseApi, auth: String, water: MapWater, busy: MutableState<Boolean>, reviewed: MutableState<JsonObject?>, status: MutableState<String?>) { busy.value = true; try { reviewed.value = api.media134(auth, "note", mapOf("catalog_key" to water.sourceUrl)) } catch (e: CancellationException) { throw e } catch (e: Exception) { status.value = e.message ?: "" } finally { busy.value = false } }
