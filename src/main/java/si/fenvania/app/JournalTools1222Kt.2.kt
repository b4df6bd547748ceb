package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// Account section: loyalty summary, problem report, catch sharing and the list dialogs.
@Composable
fun AccountTools1222(service: SupabaseApi, auth: String, isProVerified: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showReport by remember { mutableStateOf(false) }
    var receiptsJson by remember { mutableStateOf<List<JsonObject>?>(null) }
    var yearlyJson by remember { mutableStateOf<List<JsonObject>?>(null) }
    var summary by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var shareCatchId by remember { mutableStateOf<Int?>(null) }
    var accountStatus by remember { mutableStateOf("") }
    var ownLoyalty by remember { mutableStateOf<JsonObject?>(null) }

    // Load the user's loyalty summary; failures are ignored.
    LaunchedEffect(auth) {
        // Keyed on auth, this reload runs again whenever auth changes and cancels the earlier one;
        // a failed load leaves the last loaded summary in place.
        runCatching { service.v1222(auth, "loyalty").asJsonObject }
            .onSuccess { ownLoyalty = it }
    }

    // Nothing is shown until a load succeeds.
    ownLoyalty?.let { own ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Nalo\u017eeni ulovi") + ": " + str(own, "count"))
            if (flag(own, "loyalty")) LoyaltyBadge1222()
        }
    }

    OutlinedButton(onClick = { showReport = true }) {
        Text(tr("Prijavi te\u017eavo"))
    }
    if (showReport) ReportProblem1222(service, auth, context) { showReport = false }
    // The share dialog stays open while an id is set; its callback clears the id.
    shareCatchId?.let { catchId ->
        ShareCatch1222(service, auth, context, catchId) { shareCatchId = null }
    }
    if (isProVerified) {
        OutlinedButton(onClick = {
            scope.launch {
                // A failure with no message clears the status text to an empty string.
                runCatching { service.v1222(auth, "inbox").asJsonArray.map { it.asJsonObject } }
                    .onSuccess { receiptsJson = it }
                    .onFailure { accountStatus = it.message ?: "" }
            }
        }) {
            Text(tr("Obra\u010dun za rej"))
        }
        OutlinedButton(onClick = {
            scope.launch {
                runCatching {
                    // Both calls share one runCatching, so if "shares" fails after "contributors"
                    // succeeded, yearlyJson is already set and its dialog opens while summary
                    // keeps its previous value.
                    yearlyJson = service.v1222(auth, "contributors").asJsonArray.map { it.asJsonObject }
                    summary = service.v1222(auth, "shares").asJsonArray.map { it.asJsonObject }
                }.onFailure { accountStatus = it.message ?: "" }
            }
        }) {
            Text(tr("Ra\u010duni"))
        }
    }
    Text(tr(accountStatus))
    // Any non-null list opens the dialog, even an empty one with only the close button; setting it
    // back to null closes it.
    receiptsJson?.let { rows ->
        Dialog(onDismissRequest = { receiptsJson = null }) {
            Surface {
                Column {
                    rows.forEach { row -> Text(row.toString()) }
                    TextButton(onClick = { receiptsJson = null }) { Text(tr("Zapri")) }
                }
            }
        }
    }
    yearlyJson?.let { rows ->
        Dialog(onDismissRequest = { yearlyJson = null }) {
            Surface {
                Column {
                    rows.forEach { row -> Text(row.toString()) }
                    TextButton(onClick = { yearlyJson = null }) { Text(tr("Zapri")) }
                }
            }
        }
    }
}
