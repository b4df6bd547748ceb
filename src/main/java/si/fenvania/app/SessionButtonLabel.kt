package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/**
 * The RowScope receiver means this can only be called from a Row-scoped slot, such as button
 * content.
 */
@Composable
internal fun RowScope.SessionButtonLabel(
    session122State: MutableState<JsonObject?>,
) {
    // Falls back to a prompt when no session is chosen or it has no label.
    val label = session122State.value?.let { sessionLabel122(it) } ?: tr("Izberi lovni dan / noč")
    Text(label)
}
