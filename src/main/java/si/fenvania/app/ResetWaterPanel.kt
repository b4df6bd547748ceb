/*
 * Resets the water panel: it collapses only when nothing is selected, but it is always
 * un-minimized and scrolled to the top.
 */
package si.fenvania.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class ResetWaterPanel(private val waterPanelScroll: ScrollState, private val selected: MutableState<MapWater?>, private val waterExpanded: MutableState<Boolean>, private val waterMinimized: MutableState<Boolean>) {
    suspend operator fun invoke() { if (selected.value == null) waterExpanded.value = false; waterMinimized.value = false; waterPanelScroll.scrollTo(0) }
}
