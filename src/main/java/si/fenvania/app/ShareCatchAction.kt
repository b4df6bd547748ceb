package si.fenvania.app

import androidx.compose.runtime.MutableState

/**
 * Passes this catch's id and the share state to ownJournal1222SetShare.
 */
class ShareCatchAction(
    private val item: CatchItem,
    private val share: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        ownJournal1222SetShare(share, item.id)
    }
}
