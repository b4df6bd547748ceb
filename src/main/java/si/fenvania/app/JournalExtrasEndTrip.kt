/*
 * Ends the active fishing session and then refreshes the journal data. Without the planner it
 * sends a plain end_trip update. With the planner it first checks the service config, then sends
 * an explicit ended_at built from the chosen day, time and original end value.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun journalExtrasEndTrip(planner: Planner134Controller, service: SupabaseApi, auth: String, active: JsonObject?, endOriginal135: String?, onReload: () -> Unit, endDay135: MutableState<String>, endTime135: MutableState<String>, details: MutableState<List<JsonObject>>, notes: MutableState<JsonObject>, confirmEnd: MutableState<Boolean>) {
    // requireNotNull throws when there is no active session, so nothing is sent.
    if (!planner.available) service.journalUpdates(auth, "end_trip", mapOf("session_id" to str(requireNotNull(active), "session_id"))) else {
        // Editing the end time needs a service that supports trip times
        if (!flag(service.journal134(auth, "config").asJsonObject, "trip_times135")) throw IllegalArgumentException("Za urejanje časa je potrebna posodobitev storitve.")
        service.journal134(auth, "end_trip", mapOf("session_id" to str(requireNotNull(active), "session_id"), "ended_at" to tripInstant134(endDay135.value, endTime135.value, endOriginal135)))
    }
    // Runs only if the end call did not throw, so a failure keeps the dialog open.
    reloadJournalExtras(service, auth, details, notes); confirmEnd.value = false; onReload()
}
