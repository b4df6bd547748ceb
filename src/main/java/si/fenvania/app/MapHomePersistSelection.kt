package si.fenvania.app

import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** Saves the selected water id, and the last non-empty selection, once the saved selection has been restored. */
@Composable
internal fun persistSelection(
    points: SharedPreferences,
    selectionRestored: MutableState<Boolean>,
    selected: MutableState<MapWater?>
) {
    LaunchedEffect(selected.value?.id, selectionRestored.value) {
        // Skipping writes before restore keeps the initial null selection from overwriting the
        // saved id.
        if (!selectionRestored.value) return@LaunchedEffect
        // A null selection removes view-selected but keeps view-last.
        points.edit().putString("view-selected", selected.value?.id)
            .apply { selected.value?.let { putString("view-last", it.id) } }.apply()
    }
}
