/*
 * Shows a cancel text button in a lazy list item, passing the current session and the
 * session-picker flag to V1Dashboard331.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class V1DashboardCancelButton(
    private val session122: MutableState<JsonObject?>,
    private val sessionPicker122: MutableState<Boolean>,
) {
    /**
     * Because this is a LazyItemScope extension, it can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        TextButton(
            onClick = { V1Dashboard331(session122, sessionPicker122) },
        ) { Text(tr("Prekliči ribolov")) }
    }
}
