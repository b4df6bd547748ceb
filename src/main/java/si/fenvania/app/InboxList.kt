/*
 * Shows received problem reports as a scrolling list. Each row has the description, app version
 * and creation time, plus a screenshot when one is present, fetched through SharedImage from the
 * rd-reports bucket.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
fun InboxList(rows: List<JsonObject>, service: SupabaseApi, auth: String, inbox: MutableState<List<JsonObject>?>) {
    // The 650 dp cap limits the list's height inside its parent.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 650.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Back sets inbox to null, which clears the loaded reports.
        item { TextButton(onClick = { inbox.value = null }) { Text(tr("Nazaj")) }; Text(tr("Prejete prijave težav")) }
        // Each row is keyed by its id string; a blank screenshot_path shows no image.
        items(rows.size, key = { rows[it].str("id") }) { i -> val it = rows[i]; Text(it.str("description")); Text("${it.str("app_version")} · ${it.str("created_at")}"); if (it.str("screenshot_path").isNotBlank()) SharedImage(service, auth, it.str("screenshot_path"), "rd-reports", "Slika prijave težave") }
    }
}
