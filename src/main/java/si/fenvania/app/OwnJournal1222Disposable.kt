/*
 * Effect cleanup that clears the parent layout's editing flag on disposal, skipping a null parent.
 */
package si.fenvania.app

import androidx.compose.runtime.DisposableEffectResult

class OwnJournal1222Disposable(private val parentLayout: JournalLayout134?) : DisposableEffectResult {
    override fun dispose() {
        parentLayout?.editing = false
    }

}
