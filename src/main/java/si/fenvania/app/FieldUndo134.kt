/*
 * Wraps a caller-supplied field in a row with a one-step undo button, using FieldUndoState134 to
 * remember the value before the latest edit. Each recomposition first syncs the state with the
 * incoming value, then hands the content a weighted modifier and a change callback. The callback
 * records the edit in the state before passing it to onChange. Losing focus anywhere in the row
 * closes the current edit batch. Undo passes the stored earlier value back through onChange.
 */
package si.fenvania.app

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun FieldUndo134(
    value: String,
    label: String,
    onChange: (String) -> Unit,
    content: @Composable (Modifier, (String) -> Unit) -> Unit,
) {
    // Remembered without keys, so later changes to value reach the state only through observe.
    val state = remember { FieldUndoState134(value) }
    // Adopts a value changed from outside as a new undo point. After a local edit the value
    // already equals current, so nothing changes.
    state.observe(value)
    // While focus stays inside the row, successive edits form one batch. Typing "a" then "ab" from
    // "" keeps "" as the undo target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { if (!it.hasFocus) state.endBatch() }
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lambda's parameter is the change callback. A value equal to the current one is
        // dropped, so it never resets the undo point.
        content(Modifier.weight(1f)) { next ->
            if (next != value) {
                state.edit(next)
                onChange(next)
            }
        }
        // Shown only while a different earlier value exists. Undo clears previous, so a second
        // undo is not offered.
        if (state.previous != null && state.previous != value) {
            IconButton(
                onClick = {
                    val previous = state.undo()
                    if (previous != null) {
                        // The restored value comes back through the normal change path, so the
                        // next observe finds it already current.
                        onChange(previous)
                    }
                },
                modifier = Modifier
                    .testTag("field-undo134-$label")
                    .size(44.dp)
                    .semantics { contentDescription = "${tr("Razveljavi spremembo polja")}: ${tr(label)}" },
            ) {
                // The button's semantics already describe the action.
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null)
            }
        }
    }
}
