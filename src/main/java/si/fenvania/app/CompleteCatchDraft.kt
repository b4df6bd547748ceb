/*
 * Completes the held catch draft, or does nothing when the state is empty.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

private suspend fun completeCatchDraft(
    draftStore: MutableState<CatchDraft1222?>
) {
    draftStore.value?.complete()
}
