/*
 * After a search narrows the list to exactly one water, this waits briefly and then selects that
 * water through the callback held in state.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun autoSelectSingleMatch(
    matched: List<MapWater>,
    userSearchGeneration: MutableIntState,
    search: MutableState<String>,
    selected: MutableState<MapWater?>,
    selectedCallback: State<(MapWater) -> Unit>,
) {
    val generation = userSearchGeneration.intValue
    // It returns without selecting when the generation is zero or less, the search text is blank,
    // or there is any match count other than one.
    if (generation <= 0 || search.value.isBlank() || matched.size != 1) return
    // Short pause before selecting the only search result.
    delay(300)
    val water = selected.value
    // The check reads selected after the delay, so a selection made during the pause is respected;
    // ids are compared, not instances.
    if (water?.id != matched.single().id) selectedCallback.value.invoke(matched.single())
}
