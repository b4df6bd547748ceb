/*
 * On start, saves the catch filter and recent toggle to preferences, then calls refreshMap1225
 * only when a filter is active and own data is not loaded yet.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlin.Pair

internal suspend fun mapHomeRefreshOnStart(
    points: SharedPreferences,
    catchFilter: MutableState<String>,
    recentEnabled: MutableState<Boolean>,
    ownLoaded: MutableState<Boolean>,
    direct: SupabaseApi?,
    token: String,
    api: Api,
    busy: MutableState<Boolean>,
    catalog: MutableState<List<Pair<MapWater, String>>>,
    ownLakes: MutableState<List<Lake>>,
    ownCatches: MutableState<List<CatchItem>>,
    refreshedAt: MutableState<Long?>,
    refreshFailed: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Persist the map filters before a possible refresh.
    points.edit()
        .putString("catch-filter", catchFilter.value)
        .putBoolean("recent-enabled", recentEnabled.value)
        .apply()
    // For example, an empty filter with recent off skips the call, and so does a set filter once
    // ownLoaded is already true.
    if ((catchFilter.value.isNotEmpty() || recentEnabled.value) && !ownLoaded.value) {
        // The caller's state holders, including ownLoaded, busy and status, are passed straight
        // in, so the refresh can update the screen's state without returning anything.
        refreshMap1225(
            direct,
            token,
            api,
            busy,
            catalog,
            ownLakes,
            ownCatches,
            ownLoaded,
            refreshedAt,
            refreshFailed,
            status,
        )
    }
}
