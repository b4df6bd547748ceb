/*
 * a text button whose click writes false into the shared open flag, so every composable reading
 * that state hides the picker.
 */
package si.fenvania.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// button that closes the picker
class PlannerWaterButton(
    private val openState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { openState.value = false },
            content = ComposableSingletonsJournalPlanner134Kt.lambda2123974632
        )
    }
}
