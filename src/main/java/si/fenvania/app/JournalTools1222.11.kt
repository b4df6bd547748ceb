/*
 * Shows a full-screen dialog where the user describes an app problem, optionally attaches a photo,
 * and sends it with the auth string through api.report1222. Text, photo, a sending flag and a
 * status message live in remembered Compose state. While a send runs, the sending flag disables
 * the inputs, the buttons and dismissal. A successful send clears the text and photo. A failed
 * send shows a message built by ex119Message.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@Composable
private fun ReportProblem1222(api: SupabaseApi, auth: String, context: Context, onClose: () -> Unit) {
    // The send coroutine runs in this composition-bound scope, so it is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<Uri?>(null) }
    var sending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // A cancelled pick returns null and keeps the photo already chosen.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { photo = it } }
    // Whitespace-only text with no photo counts as not dirty, so closing then has nothing entered
    // to report to confirmExit134.
    val dirty = text.isNotBlank() || photo != null
    // The dismiss request and the back row both close through this callback, so every exit gets
    // the same dirty check.
    val close = confirmExit134(dirty, optionsOpen = !sending, onClose = onClose)
    Dialog(
        // The dialog cannot be dismissed while a report is being sent.
        onDismissRequest = {
            if (!sending) close()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                BackExitRow(onBack = close, enabled = !sending) {
                    Text(tr("YC17 Prijavi težavo"), style = MaterialTheme.typography.titleLarge)
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(tr("Izbor in opis težave")) },
                    enabled = !sending,
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth()
                )
                if (photo != null) {
                    Text(tr("Fotografija je dodana."), color = MaterialTheme.colorScheme.primary)
                }
                Text(
                    tr("Uporabi obe gumbi samo za prijavo napake v aplikaciji. Ulov v vsako poljubno vodo vpiše v svoj dnevnik."),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The camera action stores the Uri from touchFirstViewAndCreatePhotoUri as the
                // photo straight away. The video action launches only when openPickerSafely
                // returns a launcher, and that call writes any error text into message.
                ReconnectActionButtons(
                    dragging = false,
                    onCamera = {
                        photo = touchFirstViewAndCreatePhotoUri(context)
                    },
                    onGallery = { gallery.launch("image/*") },
                    onVideo = {
                        openPickerSafely(context, "video", "*/*") { message = it }?.launch("video/*")
                    },
                    enabled = !sending
                )
                // Sending needs non-blank text, so a photo alone cannot be sent.
                PrimaryButton(
                    text = tr("Potrdi in pošlji"),
                    enabled = !sending && text.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // The flag is set before any work starts and cleared after either
                            // outcome, which blocks double submission while the upload is in
                            // flight.
                            sending = true
                            message = tr("Pošiljam prijavo z imenom in elektronsko pošto računa ...")
                            runCatching {
                                valueBase64ImageResult1221(context, photo)?.let {
                                    // An image whose encoded size exceeds 5_000_000 throws here,
                                    // before report1222 runs, so no report is sent and the
                                    // failure message is shown. Without a photo the check is
                                    // skipped.
                                    if (it.size > 5_000_000) error(Ex119Text.text("Fotografija je prevelika za prenos, dodaj drugo ali manjšo."))
                                }
                                // The photo is encoded a second time here for the upload itself.
                                // The description is normalised by valueNormalize1217 and then
                                // trimmed.
                                api.report1222(valueBase64ImageResult1221(context, photo), auth, valueNormalize1217(text).trim())
                            }.onSuccess {
                                message = tr("Prijava je poslana administratorju.")
                                text = ""
                                photo = null
                            }.onFailure {
                                // The oversized-photo error and any failure from the encoding or
                                // the API call all land here as one status message.
                                message = ex119Message(it)
                            }
                            // Runs after success or failure, which makes the fields and buttons
                            // usable again.
                            sending = false
                        }
                    }
                )
                // Both the progress text and the result text appear here. The area stays empty
                // until the first send or a picker error.
                if (message.isNotBlank()) BodyText(message)
            }
        }
    }
}
