/*
 * Turns photo upload progress into a percent status line, ignoring events for other request ids.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class PhotoProgressCollector(
    private val requestIdState: MutableState<String>,
    private val statusState: MutableState<String>
) : FlowCollector<PhotoUploadProgress134> {
    override suspend fun emit(value: PhotoUploadProgress134) {
        // The total is raised to at least 1, so zero cannot divide; 50 of 200 gives 25.
        if (value.requestId == requestIdState.value) statusState.value =
            tr("Nalaganje fotografije") + " · " + value.loaded * 100 / value.total.coerceAtLeast(1L) + " %"
    }
}
