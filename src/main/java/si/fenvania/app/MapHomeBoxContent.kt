/*
 * Builds the home screen body as a composable that takes scaffold padding and shows either the
 * water catalog or the map pane, chosen by catalogOpen on each composition. It owns no state of
 * its own: every holder comes from the caller, and both branches read and write those holders
 * directly, so changes made here show up wherever else the caller uses them. In the catalog
 * branch, picking a water hands it, along with the busy, lake, status and panel flags, to
 * catchFromWater135, while closing only clears catalogOpen. Both branches apply the padding before
 * filling the available size.
 */
package si.fenvania.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.util.GeoPoint

/**
 * Implementing the composable function type lets an instance be passed wherever a (PaddingValues)
 * -> Unit content lambda is expected, such as a scaffold body, with the constructor fields acting
 * as the captured variables.
 */
private class MapHomeBoxContent(
    private val catalogOpen: MutableState<Boolean>,
    private val context: Context,
    private val direct: SupabaseApi?,
    private val token: String,
    private val waterOrder: MutableState<String>,
    private val searchHistory134: SearchHistoryStore134,
    private val scope: CoroutineScope,
    private val api: Api,
    private val waterExpanded: MutableState<Boolean>,
    private val personalJournal1222: MutableState<Boolean>,
    private val form: MutableState<Boolean>,
    private val catalog: MutableState<List<Pair<MapWater, String>>>,
    private val settings: RuntimeSettings,
    private val catalogReset132: MutableIntState,
    private val solarPosition: MutableState<Pair<Double, Double>?>,
    private val busy: MutableState<Boolean>,
    private val ownLakes: MutableState<List<Lake>>,
    private val activeLake: MutableState<Lake?>,
    private val status: MutableState<String>,
    private val headerScroll: ScrollState,
    private val fullscreen: MutableState<Boolean>,
    private val selectedCallback: State<(MapWater) -> Unit>,
    private val matched: List<MapWater>,
    private val selected: MutableState<MapWater?>,
    private val search: MutableState<String>,
    private val location: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val searchSuggestions: MutableState<Boolean>,
    private val userSearchGeneration: MutableIntState,
    private val toolsOpen: MutableState<Boolean>,
    private val map: RetainedMapView,
    private val measuring: MutableState<Boolean>,
    private val catalogLoaded1226: MutableState<Boolean>,
    private val catalogFailed1226: MutableState<Boolean>,
    private val catalogAttempt1226: MutableIntState,
    private val online: MutableState<Boolean>,
    private val refreshFailed: MutableState<Boolean>,
    private val measurePoints: MutableState<List<GeoPoint>>,
    private val waterMinimized: MutableState<Boolean>,
    private val attributionOpen: MutableState<Boolean>,
    private val waters: MutableState<List<MapWater>>,
    private val ownCatches: MutableState<List<CatchItem>>,
    private val ownLoaded: MutableState<Boolean>,
    private val refreshedAt: MutableState<Long>,
    private val waterContent132: @Composable () -> Unit,
) : @Composable ((PaddingValues) -> Unit) {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Reading catalogOpen.value here subscribes this composition to it, so setting it, as the
        // close callback below does with false, recomposes and swaps to the map branch.
        if (catalogOpen.value) {
            // Padding is applied before fillMaxSize, so the box fills only the area left inside
            // the scaffold insets.
            Box(
                Modifier
                    .padding(padding)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Entries are filtered before conversion: when show_flowing_waters is false, any
                // pair whose source equals "tekoča" is dropped, and each remaining water goes
                // through coordinates13 with the chosen coordinate_set while its source stays
                // paired. For example, three entries with one such source and the setting off pass
                // two entries to CatalogTab13.
                CatalogTab13(
                    context,
                    catalog.value
                        .filter { settings.show_flowing_waters || it.second != "tekoča" }
                        .map { (water, source) ->
                            water.coordinates13(settings.coordinate_set) to source
                        },
                    direct,
                    token,
                    catalogReset132.intValue,
                    solarPosition.value,
                    waterOrder.value,
                    { value -> waterOrder.value = value },
                    searchHistory134,
                    { water ->
                        catchFromWater135(
                            scope,
                            busy,
                            api,
                            token,
                            ownLakes,
                            activeLake,
                            waterExpanded,
                            catalogOpen,
                            personalJournal1222,
                            form,
                            status,
                            water
                        )
                    },
                    { catalogOpen.value = false }
                )
            }
        } else BoxWithConstraints(
            Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // Unlike the catalog branch, the map pane gets the unfiltered catalog holder and
            // solarPosition as a state rather than its current value, so it can write them and
            // read later changes itself.
            MapHomeMapPane(
                headerScroll,
                fullscreen,
                waterExpanded,
                searchHistory134,
                selectedCallback,
                direct,
                token,
                scope,
                api,
                matched,
                selected,
                solarPosition,
                search,
                location,
                searchSuggestions,
                userSearchGeneration,
                toolsOpen,
                catalog,
                settings,
                busy,
                map,
                measuring,
                catalogLoaded1226,
                catalogFailed1226,
                catalogAttempt1226,
                online,
                refreshFailed,
                measurePoints,
                waterMinimized,
                context,
                attributionOpen,
                waters,
                ownLakes,
                ownCatches,
                ownLoaded,
                refreshedAt,
                status,
                waterContent132
            )
        }
    }
}
