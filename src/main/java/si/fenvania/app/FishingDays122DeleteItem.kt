package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * Info row plus the undo button of the pending delete; pressing it cancels the delayed
 * deletion and clears the pending id.
 */
internal class FishingDays122DeleteItem(
  private val deleteJob: MutableState<Job?>,
  private val deleteId: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Text(tr("Izbris bo izveden čez 10 sekund."))
    // deleteId is cleared even when no job is pending, since the safe call just skips a null job.
    TextButton(
      onClick = {
        deleteJob.value?.cancel()
        deleteId.value = null
      },
    ) { Text(tr("Razveljavi")) }
  }
}
