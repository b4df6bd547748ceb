/*
 * Draws one lazy-list item as a column that shows the status text when there is any, above a
 * full-width Card holding CardContent. Its constructor takes the same shared states as
 * CardContent, with status moved to the front, and forwards all of them unchanged. Because status
 * is read here during composition, any change to it from the loader recomposes this item.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class ItemContent(
    private val status: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val loaded134: MutableState<Boolean>,
    private val api: Api,
    private val auth: String,
    private val service: si.fenvania.app.SupabaseApi,
    private val context: android.content.Context,
    private val diskKey: String,
    private val f: MutableState<si.fenvania.app.JournalFilter1222>,
    private val rows: MutableState<List<si.fenvania.app.CatchItem>>,
    private val waters134: MutableState<List<si.fenvania.app.Lake>>,
    private val sessions: MutableState<List<com.google.gson.JsonObject>>,
    private val tripDetails: MutableState<List<com.google.gson.JsonObject>>
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope
    ) {
        with(p1) {
Column(horizontalAlignment = (Alignment.Start), verticalArrangement = Arrangement.spacedBy(8.dp)) {
// Whitespace-only or empty status hides the line entirely instead of leaving an empty gap in the
// column.
if(status.value.isNotBlank()) {
Text(text = tr(status.value))
}
Card(modifier = Modifier.fillMaxWidth()) {
// A new CardContent is built on each recomposition, but it wraps the same state objects, so no
// state is lost. invoke(this) passes the Card's ColumnScope into it.
CardContent(scope, loaded134, api, auth, service, context, diskKey, f, rows, waters134, sessions, tripDetails, status).invoke(this)
}
}
}
    }

}
