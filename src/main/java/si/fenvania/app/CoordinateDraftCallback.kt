/*
 * Stores each edited text under one fixed key in the shared coordinate draft map.
 */
package si.fenvania.app

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class CoordinateDraftCallback(private val coordinateDrafts: SnapshotStateMap<String, String>, private val coordinateKey: String) : (String) -> Unit {
    override fun invoke(it: String) {
        coordinateDrafts[coordinateKey] = it
    }
}
