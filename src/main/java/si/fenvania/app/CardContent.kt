/*
 * Draws the card body as a row holding a single-line search field bound to the journal filter's
 * query, and an outlined button that starts OwnJournalLoader in the given coroutine scope. Typing
 * replaces the whole filter in f with a copy carrying the new query, so anything reading f
 * recomposes. The button passes the shared states (the loaded flag, rows, lakes, sessions, trip
 * details and status) to the loader, together with api, auth, service, context and diskKey.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card body of the own journal: search field and the button that starts a background load.
class CardContent(
    private val scope: CoroutineScope,
    private val loaded134: MutableState<Boolean>,
    private val api: Api,
    private val auth: String,
    private val service: si.fenvania.app.SupabaseApi,
    private val context: android.content.Context,
    private val diskKey: String,
    private val f: androidx.compose.runtime.MutableState<si.fenvania.app.JournalFilter1222>,
    private val rows: androidx.compose.runtime.MutableState<List<si.fenvania.app.CatchItem>>,
    private val waters134: androidx.compose.runtime.MutableState<List<si.fenvania.app.Lake>>,
    private val sessions: androidx.compose.runtime.MutableState<List<com.google.gson.JsonObject>>,
    private val tripDetails: androidx.compose.runtime.MutableState<List<com.google.gson.JsonObject>>,
    private val status: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke(
        p1: ColumnScope
    ) {
        with(p1) {
// The row fills the width with 12dp padding on every side, keeps 8dp between the field and the
// button, and centres both vertically.
Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = (Alignment.CenterVertically)) {
// Reading f.value during composition subscribes this row to the filter, so each edit recomposes it
// with the new text.
val q = (f.value).query
val textfieldshape: Shape = RoundedCornerShape(12.dp)
// weight(1f) gives the field all the width the button leaves free; copy(query = it) changes only
// the query, so every other filter field keeps its value.
OutlinedTextField(q, { f.value = f.value.copy(query = it) }, modifier = Modifier.weight(1f), singleLine = true, placeholder = ownJournalSearchTitle(), leadingIcon = ownJournalSearchIcon(), shape = textfieldshape)
// heightIn(48.dp) sets only a minimum height for the button, so its label can still make it
// taller.
OutlinedButton(onClick = {
onOutlinedButtonClick(scope, api, auth, loaded134, service, rows, waters134, sessions, tripDetails, status, context, diskKey)
}, modifier = Modifier.heightIn(48.dp), content = ownJournalOfflineButtonLabel())
}
}
    }
    /**
     * The parameters follow the constructor fields in order: s is auth, state is loaded134, api1
     * is service, state1 to state5 are rows, waters134, sessions, tripDetails and status, and s1
     * is diskKey.
     */
    private fun onOutlinedButtonClick(
        scope: CoroutineScope,
        api: Api,
        s: String,
        state: MutableState<Boolean>,
        api1: si.fenvania.app.SupabaseApi,
        state1: MutableState<List<si.fenvania.app.CatchItem>>,
        state2: MutableState<List<si.fenvania.app.Lake>>,
        state3: MutableState<List<com.google.gson.JsonObject>>,
        state4: MutableState<List<com.google.gson.JsonObject>>,
        state5: MutableState<String>,
        context: android.content.Context,
        s1: String
    ) {
        // Each click launches a new coroutine and the handler returns at once, so the click never
        // waits for the load to finish.
        scope.launch {
            OwnJournalLoader(api, s, state, api1, state1, state2, state3, state4, state5, context, s1)
        }
    }

}

// Slot contents of the card: the search placeholder and icon, and the label of the reload button.
private fun ownJournalSearchTitle(): @Composable () -> Unit = { Text(tr("Išči")) }

private fun ownJournalSearchIcon(): @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }

/**
 * The receiver is RowScope because OutlinedButton lays out its content lambda in a row.
 */
private fun ownJournalOfflineButtonLabel(): @Composable RowScope.() -> Unit = { Text(tr("Osveži")) }
