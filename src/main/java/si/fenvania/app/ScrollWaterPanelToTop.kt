/*
 * Scrolls the water panel back to the top, but only while the panel is not expanded.
 */
package si.fenvania.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class ScrollWaterPanelToTop(private val waterPanelScroll: ScrollState, private val waterExpanded: MutableState<Boolean>) {
    suspend operator fun invoke() { if (!waterExpanded.value) waterPanelScroll.scrollTo(0) }
}
