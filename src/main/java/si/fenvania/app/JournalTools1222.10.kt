package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
/** Izbira priljubljene vode iz trenutno dovojenega seznama. */
fun FavoriteWaters1222(service: SupabaseApi, auth: String, onSelect: (Lake) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var waters by remember { mutableStateOf<List<Lake>>(emptyList()) }
    var ids by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var choose by remember { mutableStateOf(false) }
    var q by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // This reloads whenever auth changes. A failure with no message leaves status empty, so
    // nothing is shown.
    LaunchedEffect(auth) { try {
        val p = withContext(Dispatchers.IO) { permitted(ctx) }
        // Only lakes whose catalog_url is in the permitted set are kept. A favourite that points
        // to a water outside that set is never listed or offered. The ticks load first, so a tick
        // given in the listed rows is not overwritten by the older load.
        ids = service.favorites1222(auth).toSet(); waters = service.lakes(auth).filter { it.catalog_url in p }
    } catch (e: Exception) { status = e.message ?: "" } }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        TextButton({ choose = true }) { Text(tr("Izberi iz priljubljenih")) }
        waters.filter { it.id in ids }.forEach { lake -> OutlinedButton({ onSelect(lake) }, Modifier.fillMaxWidth()) { Text(tr("★ ") + lake.name) } }
        if (status.isNotBlank()) Text(tr(status))
    }
    if (choose) AlertDialog({ choose = false }, { TextButton({ choose = false }) { Text(tr("Zapri")) } },
        title = { Text(tr("Priljubljena voda")) },
        text = { Column {
            OutlinedTextField(q, { q = it }, label = { Text(tr("Iskanje med dovoljenimi vodami")) })
            // The search ignores case, and an empty query lists every permitted water. Keying rows
            // by id keeps checkbox rows stable while the list is filtered.
            LazyColumn(Modifier.heightIn(max = 350.dp)) { items(waters.filter { it.name.contains(q, true) }, key = { it.id }) { lake ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(lake.id in ids, { newValue ->
                        scope.launch { try {
                            // The checkbox does not flip on its own. After an insert or delete,
                            // favourites are reloaded from the server, so the tick follows stored
                            // state. If any call fails, ids stay as they were and the error goes
                            // to status.
                            service.favorite1222(auth, lake.id, newValue); val fresh = service.favorites1222(auth).toSet(); ids = fresh
                        } catch (e: Exception) { status = e.message ?: "" } }
                    }); Text(lake.name) } } }
        } })
}

// The permitted waters are the standing waters of the bundled catalog (as in the public journal's
// water list), named by their catalog URLs.
private suspend fun permitted(context: Context): Set<String> = Catalog1224.snapshot(context).nonFlowingUrls
