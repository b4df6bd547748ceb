/*
 * Renders four text buttons for one gallery row at position index: move up, move down, move to the
 * front, and remove. All four are disabled while busy or locked is true. Each click passes the
 * shared states and a list-editing lambda to editCatch. Each lambda reads rows.value when it runs
 * and then assigns a rebuilt list. remember keeps each click handler across recompositions until
 * one of its listed keys changes.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Holds this row's position and the gallery's shared states, which are passed unchanged to every
 * editCatch call.
 */
internal class CatchGalleryActionRow(
    private val index: Int,
    private val scope: CoroutineScope,
    private val service: SupabaseApi,
    private val auth: String,
    private val catchId: Int,
    private val row: JsonObject,
    private val busy: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val rows: MutableState<List<JsonObject>>,
    private val dirty: MutableState<Boolean>,
    private val request: MutableState<String?>,
    private val revision: MutableState<Long?>,
    private val status: MutableState<String>,
) {
    /**
     * Needs a FlowRowScope receiver, so it must be called inside a FlowRow; the buttons appear in
     * the order up, down, front, remove.
     */
    @Composable
    fun FlowRowScope.ActionRow134() {
        // Enabled only below the first position, so index - 1 names an existing row.
        TextButton(
            enabled = !busy.value && !locked.value && index > 0,
            onClick = remember(scope, service, auth, catchId, index) {
                {
                    editCatch(
                        scope,
                        busy,
                        locked,
                        service,
                        auth,
                        catchId,
                        dirty,
                        request,
                        revision,
                        rows,
                        status
                    ) {
                        // Swaps with the row above: with rows A, B, C and index 1 the result is B,
                        // A, C.
                        val edited = rows.value.toMutableList().also {
                            val previous = it[index - 1]
                            it[index - 1] = it[index]
                            it[index] = previous
                        }
                        // A copy is edited and then assigned, so the state gets a new list object
                        // instead of an in-place change.
                        rows.value = edited
                    }
                }
            }
        ) { Text("↑") }
        // Enabled only before the last position, so index + 1 stays in range.
        TextButton(
            enabled = !busy.value && !locked.value && index < rows.value.lastIndex,
            onClick = remember(scope, service, auth, catchId, index) {
                {
                    editCatch(
                        scope,
                        busy,
                        locked,
                        service,
                        auth,
                        catchId,
                        dirty,
                        request,
                        revision,
                        rows,
                        status
                    ) {
                        // Swaps with the row below: with rows A, B, C and index 1 the result is A,
                        // C, B.
                        val edited = rows.value.toMutableList().also {
                            val next = it[index + 1]
                            it[index + 1] = it[index]
                            it[index] = next
                        }
                        rows.value = edited
                    }
                }
            }
        ) { Text("↓") }
        // Disabled at index 0 because that row is already first; row is a remember key because the
        // handler captures it.
        TextButton(
            enabled = !busy.value && !locked.value && index > 0,
            onClick = remember(scope, service, auth, catchId, row, index) {
                {
                    editCatch(
                        scope,
                        busy,
                        locked,
                        service,
                        auth,
                        catchId,
                        dirty,
                        request,
                        revision,
                        rows,
                        status
                    ) {
                        // Moves this row to the front of the list.
                        rows.value =
                            listOf(row) +
                                rows.value.filterIndexed { rowIndex, _ -> rowIndex != index }
                    }
                }
            }
        ) { Text(tr("Glavna")) }
        // Enabled only while two or more rows exist, so this button cannot remove the only
        // remaining row.
        TextButton(
            enabled = !busy.value && !locked.value &&
                rows.value.size > 1,
            onClick = remember(scope, service, auth, catchId, index) {
                {
                    editCatch(
                        scope,
                        busy,
                        locked,
                        service,
                        auth,
                        catchId,
                        dirty,
                        request,
                        revision,
                        rows,
                        status
                    ) {
                        // Drops the row at index: with rows A, B, C and index 0 the result is B,
                        // C.
                        rows.value =
                            rows.value.filterIndexed { rowIndex, _ -> rowIndex != index }
                    }
                }
            }
        ) { Text(tr("Odstrani")) }
    }
}
