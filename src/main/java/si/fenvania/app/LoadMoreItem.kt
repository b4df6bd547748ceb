/*
 * Composable button that loads the next page of shares in a coroutine and appends it to the shared
 * list.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMoreItem(
    private val scope: CoroutineScope,
    private val service: SupabaseApi,
    private val auth: String,
    private val shares: MutableState<List<JsonObject>>,
    private val status: MutableState<String>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        TextButton(onClick = {
            scope.launch {
                try {
                    // This snapshot is taken before the call suspends, so edits to shares made
                    // while it runs are overwritten by the assignment below.
                    val current = shares.value
                    // The offset is the count already loaded, so with 20 loaded it asks for rows
                    // from 20 on.
                    val more = service.v1222(auth, "admin_catches", mapOf("offset" to shares.value.size))
                        .asJsonArray.map { it.asJsonObject }
                    shares.value = current + more
                } catch (e: Exception) {
                    // On failure shares stays as it was, and a null message is shown as empty
                    // text.
                    status.value = e.message.orEmpty()
                }
            }
        }) { Text(tr("Naloži še")) }
    }
}
