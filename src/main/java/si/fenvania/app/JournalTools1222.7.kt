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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The confirm button writes these three, so it gets the state holders.
    val statusState = remember { mutableStateOf("Nalaganje …") }
    var status by statusState
    val urlState = remember { mutableStateOf("") }
    val url by urlState
    val isSharingState = remember { mutableStateOf(false) }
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
            ShareCatch1222Confirm(context, scope, service, auth, id, data, isSharingState, urlState, statusState)
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Zapri")) } }
    )
}

// Publishes the catch (anonymously, without a public fish) and then shows its public link: the
// signed link of its photo. A catch without a photo is published and gets no link.
@Composable
private fun ShareCatch1222Confirm(
    context: Context,
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    id: Int,
    data: JsonObject?,
    isSharing: MutableState<Boolean>,
    url: MutableState<String>,
    status: MutableState<String>,
) {
    TextButton(
        onClick = {
            scope.launch {
                isSharing.value = true
                try {
                    if (!flag(data, "published")) service.v1221(auth, "publish", mapOf("catch_id" to id, "confirmed" to true))
                    val path = str(data, "photo_path")
                    if (path.isNotBlank()) url.value = service.sharedPhotoUrl(auth, path, "fish-photos")
                    status.value = tr("Ulov je objavljen.")
                } catch (e: Exception) {
                    status.value = e.message.orEmpty()
                } finally {
                    isSharing.value = false
                }
            }
        },
        enabled = data != null && !isSharing.value,
    ) { Text(tr("Objavi")) }
}
