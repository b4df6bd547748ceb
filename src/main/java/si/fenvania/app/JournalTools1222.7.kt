package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Share dialog for a catch: loads the share preview, shows its details and photo,
// the public link once there is one, and a status line.
@Composable
fun ShareCatch1222(
    service: SupabaseApi,
    auth: String,
    context: Context,
    id: Int,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var status by remember { mutableStateOf("Nalaganje …") }
    var url by remember { mutableStateOf("") }
    var isSharing by remember { mutableStateOf(false) }
    // Keyed on id, so a different catch reloads the preview, and leaving the dialog cancels a load
    // still in flight.
    LaunchedEffect(id) {
        try {
            data = service.v1222(auth, "share_preview", mapOf("id" to id)).asJsonObject
            status = ""
        } catch (error: Exception) {
            // On failure data stays null, so the details and card stay hidden. A failure with no
            // message leaves the status line empty.
            status = error.message ?: ""
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Objava ulova")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                data?.let {
                    Text(it.str("lake_name") + " · " + it.str("fish_species") + " · " + it.str("weight_kg") + " kg · " + it.str("length_cm") + " cm")
                    Text(it.str("nickname"))
                    // This notice appears only while the catch is not yet published.
                    if (!it.flag("published")) Text(tr("S potrditvijo bo ta ulov prvič javno objavljen anonimno."))
                }
                Text(tr("Povezava pokaže fotografijo, vodo, datum, vrsto in velikost. E-pošta, natančen GPS in podatki lovnega dne ostanejo zasebni."))
                data?.let { ShareCardEntry134(service, auth, it) }
                // The photo appears only after a public link exists and only when photo_path is
                // non-blank.
                if (url.isNotBlank()) data?.str("photo_path")?.takeIf { it.isNotBlank() }?.let { SharePhoto1224(service, auth, it) }
                if (url.isNotBlank()) OutlinedTextField(value = url, onValueChange = {}, readOnly = true, label = { Text(tr("Javna povezava")) })
                Text(tr(status))
            }
        },
        confirmButton = {
            ShareCatch1222Confirm(context, scope, service, auth, id, data, isSharing, url, status)
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Zapri")) } }
    )
}
