/*
 * Renders one lake row in a lazy list, made of a checkbox and the lake's name. The box is checked
 * when the lake's id is in the shared ids set. Toggling goes through the handler built by
 * toggleFavoriteWater, which is given ids and status along with the service and auth.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope

class ItemsContent(
    private val items: List<Lake>,
    private val scope: CoroutineScope,
    private val service: SupabaseApi,
    private val auth: String,
    private val ids: MutableState<Set<Any>>,
    private val status: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val lake = items[i]
        Row(verticalAlignment = Alignment.CenterVertically) {
            val checked = lake.id in ids.value
            // The handler is cached per composition and rebuilt only when scope, service, auth or
            // the lake changes. ids and status are the same holder objects each time, so they need
            // no key.
            val onToggle = remember(scope, service, auth, lake) {
                toggleFavoriteWater(scope, service, auth, lake, ids, status)
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onToggle
            )
            Text(lake.name)
        }
    }
}
