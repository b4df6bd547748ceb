/*
 * Loads problem reports into inbox state, or writes the error message to status on failure.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun loadInbox(service: SupabaseApi, auth: String, inbox: MutableState<List<JsonObject>?>, status: MutableState<String>) { try { inbox.value = service.reports1222(auth) } catch (e: Exception) { status.value = e.message ?: "" } }
