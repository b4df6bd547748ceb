/*
 * Restores the saved water selection once, after the catalog has loaded.
 */
package si.fenvania.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal fun restoreSelection(
    points: SharedPreferences,
    settings: RuntimeSettings,
    selectionRestored: MutableState<Boolean>,
    catalog: MutableState<List<Pair<MapWater, String>>>,
    selected: MutableState<MapWater?>
) {
    // Waits for a non-empty catalog so the saved id can be matched, and never runs twice.
    if (selectionRestored.value || catalog.value.isEmpty()) return
    selected.value = points.getString("view-selected", null)
        ?.let { id -> catalog.value.find { it.first.id == id }?.first?.coordinates13(settings.coordinate_set) }
    // Set even when nothing matched, so later catalog updates do not retry.
    selectionRestored.value = true
}
