/*
 * Exposes the map refresh as a suspend call that takes the direct and regular API clients and the
 * token. It also takes the Compose state holders for the busy flag, catalog, own lakes and
 * catches, the loaded flag, the refresh time, the failure flag and the status text.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

/**
 * Suspending wrapper that forwards every argument unchanged and in the same order to refreshMap1225.
 */
suspend fun refreshMapCoroutine(
    direct: SupabaseApi?,
    token: String,
    api: Api,
    busy: MutableState<Boolean>,
    catalog: MutableState<List<Pair<MapWater, String>>>,
    ownLakes: MutableState<List<Lake>>,
    ownCatches: MutableState<List<CatchItem>>,
    ownLoaded: MutableState<Boolean>,
    refreshedAt: MutableState<Long?>,
    refreshFailed: MutableState<Boolean>,
    status: MutableState<String>
) {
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
        status
    )
}
