/*
 * Rebuilds the shown waters from the catalog by filtering entries, then mapping each kept one
 * through coordinates13 with the settings' coordinate set.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal fun mapHomeFilterWaters(
    catalog: MutableState<List<Pair<MapWater, String>>>,
    settings: RuntimeSettings,
    regimeFilter: MutableState<String>,
    waters: MutableState<List<MapWater>>,
) {
    waters.value = catalog.value
        .filter { (water, kind) ->
            settings.show_flowing_waters || kind != "tekoča" ||
                (regimeFilter.value.isNotEmpty() && regimeFilter.value in fishingCategories13(water))
        }
        .map { (water, _) -> water.coordinates13(settings.coordinate_set) }
}
