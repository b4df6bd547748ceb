/*
 * Shows the translated status message, and shows the no-fishing-days placeholder only when the
 * session list is empty and no status is set.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/**
 * The status text plus the empty-result placeholder.
 */
internal class FishingDays122StatusItem(
  private val status: MutableState<String>,
  private val sessions: MutableState<List<JsonObject>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    if (status.value.isNotBlank()) Text(tr(status.value))
    // Requiring a blank status keeps the placeholder hidden beside an error, for example after a
    // failed load that left no sessions.
    if (sessions.value.isEmpty() && status.value.isBlank()) Text(tr("Ni zabeleženih lovnih dni."))
  }
}
