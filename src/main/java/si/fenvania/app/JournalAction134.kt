/*
 * Holds a one-shot action request as Compose state.
 */
package si.fenvania.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class JournalAction134 {
    var pending by mutableStateOf("")
    /**
     * Increments on every request, so repeating the same action is still observable.
     */
    var revision by mutableIntStateOf(0)

    fun request(action: String) {
        pending = action
        revision++
    }

    /**
     * Clears only the action; revision is left unchanged.
     */
    fun consume() {
        pending = ""
    }
}
