/*
 * Saves the user's water information for a catalog entry as a suggestion, then reloads the
 * facility data so controls, information and proposals reflect it.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * With no pending suggestion a record with catalog_url and information is written; otherwise only
 * information goes to the pending id. A null auth throws at the !! and ends up as the status
 * message.
 */
internal suspend fun submitWaterSuggestion(service: SupabaseApi, auth: String?, pending: JsonObject?, catalogUrl: String, info: JsonObject, editing: MutableState<Boolean>, controls: MutableState<JsonObject>, information: MutableState<JsonObject>, proposals: MutableState<List<JsonObject>>, status: MutableState<String>) { try { service.featureWrite(auth!!, "rd_water_suggestions", if (pending == null) mapOf("catalog_url" to catalogUrl, "information" to info) else mapOf("information" to info), pending?.let { str(it,"id") }); editing.value = false; loadWaterFacilities(service, auth, catalogUrl, controls, information, proposals) } catch (x: Exception){status.value = x.message.orEmpty()} }
