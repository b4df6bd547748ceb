package si.fenvania.app

import androidx.compose.runtime.MutableState

/**
 * Puts this catch's id into the share state.
 */
class ShareCatchAction(
    private val item: CatchItem,
    private val share: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        share.value = item.id
    }
}
