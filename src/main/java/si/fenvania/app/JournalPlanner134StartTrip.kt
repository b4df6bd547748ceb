/*
 * Records the start of a trip. It checks the time option and any typed coordinates, then sends a
 * start_trip journal call. After that it remembers the lake, hides the start form, reloads plans
 * and the checklist, and calls onChanged(true). A failed require stops the function before
 * anything is sent.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun journalPlanner134StartTrip(
    api:SupabaseApi, auth:String, request:String, plan:JsonObject?,
    controller:Planner134Controller, onChanged:(Boolean)->Unit,
    times135:MutableState<Boolean>, manualLat135:MutableState<String>, manualLon135:MutableState<String>,
    position:MutableState<Pair<Double,Double>?>, startDay135:MutableState<String>, startTime135:MutableState<String>,
    lake:MutableState<Int?>, period:MutableState<String>, conditions:MutableState<String>, note:MutableState<String>, recent:MutableState<List<Int>>,
    prefs:MutableState<SharedPreferences?>, plans:MutableState<List<JsonObject>>, checklist:MutableState<JsonObject>
) {
    // Throws IllegalArgumentException unless times135 is true, before any state changes.
    require(times135.value) { "Za urejanje časa je potrebna posodobitev storitve." }
    // If either field has text, both must validate and then replace position; when both are blank,
    // the existing position is sent unchanged.
    if (manualLat135.value.isNotBlank() || manualLon135.value.isNotBlank()) {
        require(validCoordinateInput134(manualLat135.value, true) && validCoordinateInput134(manualLon135.value, false)) { "Vnesi veljavne koordinate" }
        val lat = coordinateNumber134(manualLat135.value, true)!!
        val lon = coordinateNumber134(manualLon135.value, false)!!
        position.value = lat to lon
    }
    // Latitude and longitude are null when position is null, and plan_id is null when there is no
    // plan.
    api.journal134(auth, "start_trip", mapOf("started_at" to tripInstant134(startDay135.value, startTime135.value, null), "request_id" to request, "plan_id" to plan?.str("id"), "lake_id" to lake.value, "period" to period.value, "latitude" to position.value?.first, "longitude" to position.value?.second, "weather_notes" to conditions.value, "notes" to note.value))
    rememberWater(recent, prefs, requireNotNull(lake.value))
    controller.startVisible = false
    reloadPlanner134(api, auth, plans, checklist)
    onChanged(true)
}
