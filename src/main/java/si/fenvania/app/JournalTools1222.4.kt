package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// State readers and writers used by the journal screen, and the reload routine
// that fetches catches, sessions, lakes and trip details and then caches them.
private fun readJsonA(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun readCatchA(state: MutableState<CatchItem?>): CatchItem? = state.value
private fun readLakes(state: MutableState<List<Lake>>): List<Lake> = state.value
fun readSessionsA(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value
private fun readJsonB(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun readIntA(state: MutableState<Int?>): Int? = state.value
fun readJob(state: MutableState<Job?>): Job? = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readCatchesA(state: MutableState<List<CatchItem>>): List<CatchItem> = state.value
fun readSessionsB(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value
fun readFilter(state: MutableState<JournalFilter1222>): JournalFilter1222 = state.value
fun readText(state: MutableState<String>): String = state.value
private fun readCatchB(state: MutableState<CatchItem?>): CatchItem? = state.value
private fun readCatchC(state: MutableState<CatchItem?>): CatchItem? = state.value
private fun readIntB(state: MutableState<Int?>): Int? = state.value
fun readCatchesB(state: MutableState<List<CatchItem>>): List<CatchItem> = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeCatchesA(state: MutableState<List<CatchItem>>, value: List<CatchItem>) { state.value = value }
fun setLakes(state: MutableState<List<Lake>>, value: List<Lake>) { state.value = value }
fun writeSessionsA(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }
fun writeSessionsB(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }
fun writeText(state: MutableState<String>, value: String) { state.value = value }

suspend fun reload(
    api: Api,
    token: String,
    loading: MutableState<Boolean>,
    supa: SupabaseApi?,
    catches: MutableState<List<CatchItem>>,
    lakes: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    trips: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    cacheKey: String
) {
    // The flag is set true again only after every fetch and state write has finished.
    writeLoading(loading, false)
    // Catches and sessions are fetched side by side.
    val data = parallelJournal(
        { api.catches(token) },
        { supa?.fishingSessions(token) ?: emptyList() }
    )
    writeCatchesA(catches, data.first)
    val lakeData = api.lakes(token)
    setLakes(lakes, lakeData)
    // If two lakes share an id, associate keeps the last one.
    val lakeNames = readLakes(lakes).associate { it.id to it.name }

    writeSessionsB(
        sessions,
        data.second.map { session ->
            val enriched = session.deepCopy()
            // A non-numeric or missing lake_id skips the name lookup.
            val id = enriched.str("lake_id").toIntOrNull()
            val apiLake = id?.let { lakeNames[it] }
            val currentLake = enriched.str("lake_name")
            // Fall back to the raw lake id when no name is known.
            enriched.addProperty("lake_name", apiLake ?: currentLake.ifBlank { enriched.str("lake_id") })
            enriched
        }
    )
    // A failed trip-details fetch only yields an empty list, while a failure in catches, sessions
    // or lakes ends the reload before any later state changes.
    val tripData = runCatching {
        supa?.featureRows(token, "rd_trip_details") ?: emptyList()
    }.getOrDefault(emptyList())
    writeSessionsA(trips, tripData)
    writeText(status, "")
    writeLoading(loading, true)

    // Only catches and the lake-enriched sessions go to the cache; lakes and trips do not.
    withContext(Dispatchers.IO) {
        val payload = JsonObject()
        payload.add("catches", Gson().toJsonTree(readCatchesA(catches)))
        payload.add("sessions", Gson().toJsonTree(readSessionsB(sessions)))
        DiskCache1224.write(
            context,
            cacheKey,
            payload.toString().toByteArray(Charsets.UTF_8)
        )
    }
}
