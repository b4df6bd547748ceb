/*
 * Writes the search text, type filter, manager filter and radius into SharedPreferences under
 * fixed keys in one edit. apply() writes asynchronously, so the call returns before the data
 * reaches disk.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SaveMapPreferences(private val points: SharedPreferences, private val search: MutableState<String>, private val waterType: MutableState<String>, private val managerFilter: MutableState<String>, private val radiusKm: MutableIntState) {
    suspend operator fun invoke() { points.edit().putString("view-search", search.value).putString("filter-type", waterType.value).putString("filter-manager", managerFilter.value).putInt("radius", radiusKm.intValue).apply() }
}
