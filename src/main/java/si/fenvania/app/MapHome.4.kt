/*
 * Runs two map actions that work through shared Compose state holders. refreshMap1225 reloads
 * server data: it merges location coordinates into the water list when api is present, then
 * replaces lakes and catches, and reports the outcome through error and message. catchFromWater135
 * launches a coroutine that finds the lake whose name matches a water, then opens either the catch
 * session form or lake selection. Both set loading while they work, and catchFromWater135 refuses
 * to start while it is already set.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun refreshMap1225(
    api: SupabaseApi?,
    token: String,
    apiService: Api,
    loading: MutableState<Boolean>,
    waters: MutableState<List<Pair<MapWater, String>>>,
    lakes: MutableState<List<Lake>>,
    catches: MutableState<List<CatchItem>>,
    dataLoaded: MutableState<Boolean>,
    lastUpdated: MutableState<Long?>,
    error: MutableState<Boolean>,
    message: MutableState<String>
) {
    loading.value = true
    try {
        if (api != null) {
            val rows: List<JsonObject> = api.v12("Bearer $token", "locations").asJsonArray
                .map { element: JsonElement -> element.asJsonObject }
            // Rows are keyed by catalog_url; if two rows share a URL, the later one wins.
            val coordinatesByUrl = rows.associateBy { row -> row.str("catalog_url") }
            waters.value = waters.value.map { (water, zone) ->
                val row = coordinatesByUrl[water.sourceUrl]
                // Waters with no matching row keep their coordinates and confirmed flag unchanged.
                if (row == null) water to zone else {
                    water.copy(
                        lat = row.get("latitude").asDouble,
                        lon = row.get("longitude").asDouble,
                        confirmed = true
                    ) to zone
                }
            }
        }
        // By now waters may already hold the new coordinates, so a failure here keeps them while
        // lakes and catches stay at their old values.
        lakes.value = apiService.lakes("Bearer $token")
        catches.value = apiService.catches("Bearer $token")
        dataLoaded.value = true
        lastUpdated.value = System.currentTimeMillis()
        error.value = false
        message.value = "Podatki so osveženi."
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine is not reported as a failed refresh.
        throw e
    } catch (_: Exception) {
        error.value = true
        message.value = "Osveževanje ni uspelo. Prikazani so shranjeni podatki."
    } finally {
        loading.value = false
    }
}

internal fun catchFromWater135(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: Api,
    token: String,
    lakes: MutableState<List<Lake>>,
    selectedLake: MutableState<Lake?>,
    catchSessionFormVisible: MutableState<Boolean>,
    choosingLake: MutableState<Boolean>,
    chooseAfterSession: MutableState<Boolean>,
    waterDetailsVisible: MutableState<Boolean>,
    message: MutableState<String>,
    water: MapWater
) {
    // Ignores repeat taps while a load runs, so no second coroutine is launched.
    if (loading.value) return
    loading.value = true
    scope.launch {
        runCatching {
            waterDetailsVisible.value = false
            // Cached lakes are reused; the network is called only when the list is empty, and the
            // fetched list is stored back.
            val currentLakes = lakes.value.ifEmpty { api.lakes("Bearer $token") }
                .also { lakes.value = it }
            // The first case-insensitive name match wins, so "Sava" matches a lake named "SAVA".
            val matchingLake = currentLakes.firstOrNull { lake ->
                lake.name.equals(water.name, ignoreCase = true)
            }
            if (matchingLake != null) {
                selectedLake.value = matchingLake
                catchSessionFormVisible.value = true
            } else {
                choosingLake.value = true
                chooseAfterSession.value = true
                message.value = "Za to vodo v evidencah še ni vnosov ulova. Izberite mestno ime ali ustvarite novo, ulov pa takoj evidentirajte."
            }
        }.onFailure {
            if (it is CancellationException) {
                // Reset here because rethrowing skips the reset that follows runCatching.
                loading.value = false
                throw it
            }
            message.value = "Evidence izbranih voda trenutno ni mogoče osvežiti. Ne shranjujte novega ulova, dokler se povezava ne vzpostavi."
        }
        loading.value = false
    }
}
