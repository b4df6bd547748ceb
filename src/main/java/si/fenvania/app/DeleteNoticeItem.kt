/*
 * Renders a list row that shows a pending-delete notice with an undo button. Undo cancels whatever
 * job is held in deleteJob and clears pendingDelete.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

internal class DeleteNoticeItem(
    private val deleteJob: MutableState<Job?>,
    private val pendingDelete: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Izbris bo izveden čez 10 sekund."))
            TextButton(
                onClick = remember {
                    {
                        // With no job stored, the safe call skips cancel, but pendingDelete is
                        // still cleared. The lambda reads both values at click time, not at
                        // composition.
                        deleteJob.value?.cancel()
                        pendingDelete.value = null
                    }
                },
                content = { Text(tr("Razveljavi")) }
            )
        }
    }
}
