/*
 * Fills contributor and admin_catches states from the service, and sends any error message to
 * status.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * If the second request fails, contributors keeps its new value and shares stays unchanged.
 */
suspend fun loadContributors(service: SupabaseApi, auth: String, contributors: MutableState<List<JsonObject>?>, shares: MutableState<List<JsonObject>>, status: MutableState<String>) { try { contributors.value = service.v1222(auth, "contributors").asJsonArray.map { it.asJsonObject }; shares.value = service.v1222(auth, "admin_catches").asJsonArray.map { it.asJsonObject } } catch (e: Exception) { status.value = e.message ?: "" } }
