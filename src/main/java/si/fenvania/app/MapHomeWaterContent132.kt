/*
 * Renders the detail panel for the currently selected water body as a scrolling Compose column,
 * reading and writing a set of MutableState handles that it shares with the caller. A header row
 * closes the panel by switching the expanded and minimized flags. The body is a series of
 * sections: hero, sources, distance, facilities, notices, sharing, weather, location confirmation,
 * alternative candidates and area source. Each section is gated by whether a backend client, a
 * source URL or finite coordinates are available. The buttons in the panel update the shared
 * selection, the waters list, the status text and the map, or start coroutines on the supplied
 * scope.
 */
package si.fenvania.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Holds no state of its own; every delegate is owned by the caller, so writes here, such as to the
 * selection, the waters list or the status text, are immediately visible to the rest of the screen
 * and trigger recomposition there.
 */
class MapHomeWaterContent132(
    private val selectedDelegate: MutableState<MapWater?>,
    private val waterPanelScroll: ScrollState,
    private val context: Context,
    private val direct: SupabaseApi?,
    private val token: String,
    private val scope: CoroutineScope,
    private val api: Api,
    private val waterExpandedDelegate: MutableState<Boolean>,
    private val catalogOpenDelegate: MutableState<Boolean>,
    private val personalJournal1222Delegate: MutableState<Boolean>,
    private val formDelegate: MutableState<Boolean>,
    private val myLocation: MyLocationNewOverlay,
    private val onAdmin: (() -> Unit)?,
    private val points: SharedPreferences,
    private val map: RetainedMapView,
    private val waterMinimizedDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val sharedWaterDelegate: MutableState<MapWater?>,
    private val ownLakesDelegate: MutableState<List<Lake>>,
    private val activeLakeDelegate: MutableState<Lake?>,
    private val statusDelegate: MutableState<String>,
    private val pointWeatherLoadingDelegate: MutableState<Boolean>,
    private val pointWeatherDelegate: MutableState<ContextData?>,
    private val weatherMessageDelegate: MutableState<String>,
    private val watersDelegate: MutableState<List<MapWater>>,
) {
    /**
     * Emits nothing when no water is selected, so the caller can invoke it unconditionally.
     */
    @Composable
    operator fun invoke() {
        val water = selectedDelegate.value
        if (water != null) {
            Column(
                modifier = Modifier
                    .testTag("water-panel")
                    .fillMaxSize()
                    .verticalScroll(waterPanelScroll)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = tr("VODNO TELO"),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.weight(1f)
                    )
                    // Only flips the expanded and minimized flags and leaves selectedDelegate
                    // untouched, so the same water is still selected when the panel is restored.
                    TextButton(
                        onClick = {
                            waterExpandedDelegate.value = false
                            waterMinimizedDelegate.value = true
                        },
                        modifier = Modifier.testTag("water-close132")
                    ) {
                        Text(
                            text = tr("Zapri"),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Built from the token as it stands, even when blank, and passed to the hero; the
                // facilities section below builds its own header instead.
                val bearer = "Bearer $token"
                val busy = busyDelegate.value
                // The first lambda marks this water for sharing; the second hands all the shared
                // delegates to catchFromWater135 for starting a catch from this water.
                WaterHero135(
                    context,
                    water,
                    direct,
                    bearer,
                    busy,
                    { sharedWaterDelegate.value = water },
                    {
                        catchFromWater135(scope, busyDelegate, api, token, ownLakesDelegate, activeLakeDelegate, waterExpandedDelegate, catalogOpenDelegate, personalJournal1222Delegate, formDelegate, statusDelegate, water)
                    }
                )
                // Appears for every selected water; any filtering happens inside
                // NightFishingNotice13.
                NightFishingNotice13(water)
                SecondaryWater135("O vodnem telesu") {
                    SecondaryWaterContent(water)
                }
                WaterSources134(water, direct, "Bearer $token")
                // origin is null until the location overlay has a fix.
                WaterPoint134(
                    water = water,
                    origin = myLocation.myLocation?.let { location -> Pair(location.latitude, location.longitude) }
                )
                if (direct != null) {
                    // Shadows the outer bearer so that a blank token yields a null header for
                    // WaterFacilities rather than a bare "Bearer " prefix.
                    val bearer = token.takeIf { it.isNotBlank() }
                    WaterFacilities(
                        api = direct,
                        bearer = if (bearer != null) "Bearer $bearer" else null,
                        waterSourceUrl = water.sourceUrl
                    )
                }
                // Both coordinates must be finite before the water can be used for notices.
                if (abs(water.lat) <= 1.7976931348623157E308 && abs(water.lon) <= 1.7976931348623157E308) {
                    // Registers this water's name and coordinates with Notices1224 and then
                    // reports the choice through the shared status line.
                    TextButton(
                        onClick = {
                            Notices1224.current(context, water.name, water.lat, water.lon)
                            statusDelegate.value = "Trenutna voda za obvestila je izbrana."
                        }
                    ) {
                        Text(tr("Obvestila za to vodo"))
                    }
                }
                // Sharing and the recent list both need a backend client and a non-empty catalog
                // URL; an empty sourceUrl hides both.
                if (direct != null && water.sourceUrl.length > 0) {
                    AppButton13(
                        onClick = { sharedWaterDelegate.value = water }
                    ) {
                        Text(tr("Deli vodo"))
                    }
                    // Asks for at most three recent entries for the catalog URL of this water.
                    RecentWater1221(
                        service = direct,
                        auth = "Bearer $token",
                        catalogUrl = water.sourceUrl,
                        limit = 3,
                        onOpen = { _ ->
                            sharedWaterDelegate.value = water
                        }
                    )
                }
                Text(
                    text = tr("Trenutno vreme na lokaciji"),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                // The progress bar, the summary and the message are independent checks, so all
                // three can show at once, for example a stale summary while a refresh is loading.
                if (pointWeatherLoadingDelegate.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                pointWeatherDelegate.value?.let { data ->
                    Text(
                        text = weatherSummary(data),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                if (weatherMessageDelegate.value.length > 0) {
                    Text(
                        text = weatherMessageDelegate.value,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    text = tr("Vir: Open-Meteo · modelska ocena"),
                    style = MaterialTheme.typography.labelSmall
                )
                // Only latitude is tested here, so the regime label, the confirmation state and
                // the correction hint appear whenever latitude is finite, even if longitude is
                // not.
                if (abs(water.lat) <= 1.7976931348623157E308) {
                    Text(
                        text = fishingRegimeLabel13(water),
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = tr(if (water.confirmed) "Lokacijo je potrdil administrator" else "NEPOTRJENA LOKACIJA – preveri vodno telo")
                    )
                    // Only unconfirmed waters get the propose button; launch returns at once, so
                    // the click does not block composition while proposeWaterLocation runs with
                    // the delegates it may update.
                    if (!water.confirmed) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    proposeWaterLocation(direct, token, water, onAdmin, selectedDelegate, watersDelegate, statusDelegate)
                                }
                            }
                        ) {
                            // The label depends on whether an admin callback was supplied.
                            ProposeButtonText(onAdmin)
                        }
                    }
                    Text(
                        text = tr("Za popravek drži prst na pravi lokaciji."),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Needs at least two candidates, because cycling a single candidate would only
                // reapply the same point.
                if (water.alternatives.size > 1) {
                    TextButton(
                        onClick = {
                            // Cycle to the candidate after the one matching the current coordinates.
                            val index = water.alternatives.indexOfFirst { candidate ->
                                candidate.lat == water.lat && candidate.lon == water.lon
                            }
                            val candidate = water.alternatives[(index + 1) % water.alternatives.size]
                            val next = water.copy(lat = candidate.lat, lon = candidate.lon, confirmed = false)
                            selectedDelegate.value = next
                            watersDelegate.value = watersDelegate.value.filter { it.id != water.id } + next
                            savePoint(points, next)
                            map.controller.setZoom(14.0)
                            map.controller.animateTo(GeoPoint(candidate.lat, candidate.lon))
                            statusDelegate.value = "Drug predlog: " + candidate.name + ". Potrebna je potrditev."
                        }
                    ) {
                        Text(tr("Drug predlog"))
                    }
                }
                // The negated range check is true for NaN or infinite latitude, so exactly one of
                // this message and the confirmation block above is shown.
                if (!(abs(water.lat) <= 1.7976931348623157E308)) {
                    Text(
                        text = tr("Koordinata ni uvožena. Lokacijo lahko označiš z dolgim pritiskom.")
                    )
                }
                // Copying the property into a local value lets the null check smart-cast it for
                // the click lambda below.
                val geometry134 = water.geometry134
                if (geometry134 != null) {
                    Text(
                        text = tr("Prikaz območja: objavljeni RGN. Veljavne meje in pravila preveri pri upravljavcu."),
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse(geometry134.sourceUrl)
                                )
                            )
                        }
                    ) {
                        Text(tr("Odpri vir območja"))
                    }
                }
                // Adds trailing space after the last section inside the scrolled column.
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
