/*
 * Carries out the trip-details save as a suspend function object, so task can take it as its work.
 * planner.available decides which endpoint is called and which fields are sent. After the write,
 * it closes the editor, refetches the journal extras into details and notes, and then calls
 * onReload. If a call throws, the later steps do not run.
 */
package si.fenvania.app

import com.google.gson.JsonObject

internal class JournalExtras15_2_1_1_1(
    private val planner: Planner134Controller,
    private val service: SupabaseApi,
    private val auth: String,
    private val s: JsonObject,
    private val onReload: () -> Unit,
    private val bait: androidx.compose.runtime.MutableState<String>,
    private val gear: androidx.compose.runtime.MutableState<String>,
    private val method: androidx.compose.runtime.MutableState<String>,
    private val wind: androidx.compose.runtime.MutableState<String>,
    private val waterTemp: androidx.compose.runtime.MutableState<String>,
    private val level: androidx.compose.runtime.MutableState<String>,
    private val tripEditor: androidx.compose.runtime.MutableState<JsonObject?>,
    private val details: androidx.compose.runtime.MutableState<List<JsonObject>>,
    private val notes: androidx.compose.runtime.MutableState<JsonObject>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (planner.available) {
            service.journal134(auth, "trip_details", mapOf(
                "session_id" to str(s, "id"),
                "bait" to bait.value,
                "gear" to gear.value,
                "fishing_method" to method.value,
                "wind" to wind.value,
                "water_temperature_c" to waterTemp.value.replace(',', '.').takeIf(String::isNotBlank),
                "water_level" to level.value,
            ))
        } else {
            // Without the planner, only bait and gear are saved; the method, wind, water
            // temperature and level inputs are not sent.
            service.journalUpdates(auth, "trip_details", mapOf("session_id" to str(s, "id"), "bait" to bait.value, "gear" to gear.value))
        }
        tripEditor.value = null
        reloadJournalExtras(service, auth, details, notes)
        onReload()
    }
}
