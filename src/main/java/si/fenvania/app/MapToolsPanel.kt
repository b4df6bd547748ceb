/*
 * Builds the scrollable map tools panel over state holders that the caller owns and shares with
 * the map. Filter chips and the manager menu write plain strings into those holders, where an
 * empty string clears a filter. Action buttons either launch coroutines on the given scope to
 * reload waters or refresh the catalog, or change map and overlay state directly. Most actions
 * that succeed also set toolsOpen to false, which closes the panel. Every click handler reads the
 * states through .value when it runs, so it always sees their current contents.
 */
package si.fenvania.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/** Scrollable panel with the map filters and map tools. */
internal class MapToolsPanel(
    private val waterOrder: MutableState<String>,
    private val scope: CoroutineScope,
    private val map: RetainedMapView,
    private val context: Context,
    private val direct: SupabaseApi?,
    private val token: String,
    private val api: Api,
    private val myLocation: MyLocationNewOverlay,
    private val location: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val radiusKm: MutableIntState,
    private val toolsOpen: MutableState<Boolean>,
    private val measuring: MutableState<Boolean>,
    private val fullscreen: MutableState<Boolean>,
    private val points: SharedPreferences,
    private val selectedCallback: State<(MapWater) -> Unit>,
    private val solarPosition: MutableState<Pair<Double, Double>?>,
    private val regimeFilter: MutableState<String>,
    private val settings: RuntimeSettings,
    private val waterType: MutableState<String>,
    private val managerFilter: MutableState<String>,
    private val catalog: MutableState<List<Pair<MapWater, String>>>,
    private val busy: MutableState<Boolean>,
    private val waters: MutableState<List<MapWater>>,
    private val status: MutableState<String>,
    private val catchFilter: MutableState<String>,
    private val ownLoaded: MutableState<Boolean>,
    private val ownLakes: MutableState<List<Lake>>,
    private val ownCatches: MutableState<List<CatchItem>>,
    private val refreshedAt: MutableState<Long?>,
    private val refreshFailed: MutableState<Boolean>,
    private val nearbyOrigin: MutableState<Pair<Double, Double>?>,
    private val recentEnabled: MutableState<Boolean>,
    private val measurePoints: MutableState<List<GeoPoint>>,
    private val online: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The column scrolls vertically because the panel has more rows than fit on a small
        // screen; its children are spaced 12 dp apart and aligned to the start.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            val order = waterOrder.value
            // Reading waterOrder.value during composition subscribes the panel to it, so a change
            // of order from any source recomposes this row.
            WaterOrder134(order, solarPosition.value, { waterOrder.value = it })
            Text(tr("Ribolovna kategorija"))
            ActionRow134 { RegimeRow(regimeFilter) }
            Text(tr("Kategorije določajo dovolilnice. Revir ima lahko več režimov."), style = MaterialTheme.typography.bodySmall)
            Text(tr("Vrsta vode"))
            ActionRow134 { WaterTypeRow(settings, waterType) }
            // The menu's open flag is local to this composition and is not kept in the shared
            // state. Dismissing the menu or pressing the button is the only thing that changes it.
            var open by remember { mutableStateOf(false) }
            TextButton(onClick = { open = true }) { ManagerText(managerFilter) }
            DropdownMenu(open, { open = false }, Modifier.heightIn(max = 280.dp)) { ManagerMenu(managerFilter, open, catalog) }
            // The lambda is remembered and is rebuilt only when scope, map or context changes.
            // Each click launches a new coroutine that is given the busy, waters and status
            // holders to update.
            val reload: () -> Unit = remember(scope, map, context) {
                { scope.launch { reloadWaters(map, context, busy, waters, status) } }
            }
            TextButton(reload) { Text(tr("Poišči vode")) }
            Text(tr("Moja evidenca ulovov"))
            ActionRow134 { CatchFilterRow(catchFilter, ownLoaded) }
            val refresh: () -> Unit = remember(scope, direct, token, api) {
                {
                    // refreshMap1225 is passed the catalog, both lists of own data, the loaded
                    // flag and the refresh time and failure holders, so a single refresh can
                    // update the panel's rows and the map.
                    scope.launch { refreshMap1225(direct, token, api, busy, catalog, ownLakes, ownCatches, ownLoaded, refreshedAt, refreshFailed, status) }
                }
            }
            // The button stays disabled whenever busy is true.
            TextButton(refresh, enabled = !busy.value) { Text(tr("Osveži")) }
            // Once refreshedAt holds epoch milliseconds, the text shows that time in the device
            // locale's default time format. While it is null, a note about the stored catalog is
            // shown instead.
            Text(refreshedAt.value?.let { "${tr("Osveženo:")} ${java.text.DateFormat.getTimeInstance().format(java.util.Date(it))}" } ?: tr("Katalog je shranjen v aplikaciji. Odsotnost mojih ulovov ne pomeni odsotnosti javnih ulovov."))
            ActionRow134 { RadiusRow(radiusKm) }
            val nearby: () -> Unit = remember(myLocation, location, radiusKm, toolsOpen) {
                {
                    // If the overlay has no location fix yet, the handler sets a status hint and
                    // asks for both fine and coarse location permissions. The user then has to
                    // press the button again.
                    val point = myLocation.myLocation
                    if (point == null) {
                        status.value = "Najprej dovoli in pridobi trenutno lokacijo."
                        location.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION))
                    } else {
                        // With a fix, the origin is stored as a latitude and longitude pair. With
                        // radiusKm at 10, for example, the status reads the radius message with 10
                        // filled in.
                        nearbyOrigin.value = point.latitude to point.longitude
                        status.value = trf134("Prikazane so vode v radiju {radius} km.", "radius" to radiusKm.intValue)
                        toolsOpen.value = false
                    }
                }
            }
            TextButton(nearby) { Text(tr("Najbližje vode")) }
            // Setting the origin back to null clears the nearby selection. The radius is left as
            // it is.
            TextButton({ nearbyOrigin.value = null }) { Text(tr("Pocisti")) }
            // The checkbox can't be changed until the own catches are marked as loaded.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Checkbox(recentEnabled.value, { recentEnabled.value = it }, enabled = ownLoaded.value); Text(tr("Moji zadnji ulovi pri vodi")) }
            val measure: () -> Unit = remember(measuring, toolsOpen) {
                { measuring.value = !measuring.value; measurePoints.value = emptyList(); toolsOpen.value = false }
            }
            TextButton(measure) { Text(tr("Meritve")) }
            val full: () -> Unit = remember(fullscreen, toolsOpen) { { fullscreen.value = true; toolsOpen.value = false } }
            TextButton(full) { Text(tr("Celoten zaslon")) }
            val slo: () -> Unit = remember(map, toolsOpen) {
                {
                    // The zoom is set first and the camera then animates to a fixed centre point,
                    // so the move ends at that zoom level.
                    map.controller.setZoom(8.5)
                    map.controller.animateTo(GeoPoint(46.120, 14.850))
                    toolsOpen.value = false
                }
            }
            TextButton(slo) { Text(tr("Na Slovenijo")) }
            val last: () -> Unit = remember(points, selectedCallback, toolsOpen) {
                {
                    // The id is read from the "view-last" key of the points preferences and is
                    // null if nothing was ever stored there. It is matched only against the waters
                    // currently loaded in memory.
                    val id = points.getString("view-last", null)
                    val water = waters.value.firstOrNull { it.id == id }
                    // If no loaded water has that id, a status message is shown and the panel
                    // stays open.
                    if (water != null) { selectedCallback.value(water); toolsOpen.value = false }
                    else status.value = "Zadnja voda še ni shranjena."
                }
            }
            TextButton(last) { Text(tr("Zadnja voda")) }
            val report: () -> Unit = remember(map, context) {
                {
                    // The report is JSON indented by two spaces. It holds the SDK level, the
                    // online flag, the count of loaded waters, the current zoom and the
                    // refresh-failure flag.
                    val text = JSONObject()
                        .put("version", "1.3.5")
                        .put("android", Build.VERSION.SDK_INT)
                        .put("online", online.value)
                        .put("waters", waters.value.size)
                        .put("zoom", map.zoomLevelDouble)
                        .put("refresh_failed", refreshFailed.value)
                        .toString(2)
                    // A system chooser lets the user pick any app that accepts plain text for
                    // sending the report.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), tr("Pripravi tehnično poročilo")))
                }
            }
            TextButton(report) { Text(tr("Tehnično poročilo")) }
        }
    }
}

// Chips of the map filters. An empty value means no filter.
@Composable
private fun RegimeRow(regime: MutableState<String>) {
    // The "all" chip is selected exactly when the regime string is empty. Each category chip
    // stores its raw value, and only the label shown is translated.
    FilterChip(regime.value.isEmpty(), { regime.value = "" }, { Text(tr("Vse")) })
    FishingCategories13.forEach { value ->
        FilterChip(regime.value == value, { regime.value = value }, { Text(tr(fishingCategoryLabel13(value))) })
    }
}

// Flowing waters are offered only while the settings show them on the map.
@Composable
private fun WaterTypeRow(settings: RuntimeSettings, waterType: MutableState<String>) {
    // The first element of each pair is the value written to waterType, and the second is the
    // label that gets translated. The empty value selects all types.
    listOf("" to "Vse", "stoječa" to "Stoječa", "tekoča" to "Tekoča", "morje" to "Morje")
        .filter { settings.show_flowing_waters || it.first != "tekoča" }
        .forEach { (value, label) -> FilterChip(waterType.value == value, { waterType.value = value }, { Text(tr(label)) }) }
}

@Composable
private fun ManagerText(manager: MutableState<String>) {
    // An empty manager filter shows the translated all-managers label instead of a blank button.
    Text(manager.value.ifEmpty { tr("Vsi upravljavci") })
}

@Composable
private fun ManagerMenu(manager: MutableState<String>, open: Boolean, catalog: MutableState<List<Pair<MapWater, String>>>) {
    // The items are emitted only while the menu is open.
    if (!open) return
    DropdownMenuItem({ Text(tr("Vsi upravljavci")) }, { manager.value = "" })
    // Manager names come from the catalog with blanks dropped, duplicates removed and natural
    // string order applied. For example, the names B, A, B and a blank one give the items A and B.
    catalog.value.map { it.first.manager }.filter { it.isNotBlank() }.distinct().sorted().forEach { name ->
        DropdownMenuItem({ Text(name) }, { manager.value = name })
    }
}

// "with" keeps the waters with own catches and "without" the rest; both need the own catches loaded.
@Composable
private fun CatchFilterRow(catchFilter: MutableState<String>, ownLoaded: MutableState<Boolean>) {
    // Only the empty value stays enabled while own catches are not loaded.
    listOf("" to "Vse", "with" to "Z mojimi ulovi", "without" to "Brez mojih ulovov").forEach { (value, label) ->
        FilterChip(catchFilter.value == value, { catchFilter.value = value }, { Text(tr(label)) }, enabled = value.isEmpty() || ownLoaded.value)
    }
}

@Composable
private fun RadiusRow(radiusKm: MutableIntState) {
    // The radius offers four fixed choices. The value selected here is what the nearby action
    // writes into its status message.
    listOf(5, 10, 25, 50).forEach { km ->
        FilterChip(radiusKm.intValue == km, { radiusKm.intValue = km }, { Text("$km km") })
    }
}
