package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun submitReport(
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
    context: Context,
    busy: MutableState<Boolean>,
    photo: MutableState<Uri?>,
    description: MutableState<String>,
    status: MutableState<String>,
    review: MutableState<Boolean>,
) {
    scope.launch {
        busy.value = true
        try {
            // Without a chosen photo the bytes stay null and only the description is sent. The
            // photo is read on the IO dispatcher, off the UI thread.
            val bytes = photo.value?.let { uri -> withContext(Dispatchers.IO) { photoBytes(context, uri) } }
            api.report1222(bytes, auth, description.value)
            status.value = "Prijava je shranjena za administratorja."
            review.value = false
            description.value = ""
            // The fields are cleared only after the upload returns, so a failed submit keeps the
            // description and photo for another try and shows the error text, or an empty status
            // when the exception has no message.
            photo.value = null
        } catch (e: Exception) {
            status.value = e.message.orEmpty()
        } finally {
            // This runs on failure too, so the buttons enable again.
            busy.value = false
        }
    }
}

// The problem report dialog: holds the form's state and shows ReportProblemContent.
@Composable
fun ReportProblem1222(api: SupabaseApi, auth: String, context: Context, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val description = remember { mutableStateOf("") }
    val review = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<Uri?>(null) }
    val status = remember { mutableStateOf("") }
    Dialog(onDismissRequest = { if (!busy.value) onClose() }) {
        Surface { ReportProblemContent(context, scope, api, auth, onClose, description, review, busy, photo, status) }
    }
}

@Composable
private fun ReportProblemContent(
    context: Context,
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
    onClose: () -> Unit,
    description: MutableState<String>,
    review: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    photo: MutableState<Uri?>,
    status: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Prijavi težavo"), style = MaterialTheme.typography.titleLarge)
        // Input is capped at 4000 characters. Any edit drops the preview, so the text that is
        // submitted always matches the preview that was shown.
        OutlinedTextField(
            description.value,
            { description.value = it.take(4000); review.value = false },
            Modifier.fillMaxWidth(),
            label = { Text(tr("Opiši težavo")) },
        )
        // A new photo also drops the preview.
        PhotoPickerButtons(context, !busy.value) { photo.value = it; review.value = false }
        PreparedPhotoPreview(context, photo.value)
        // The translated notice still names the old version; show the current one instead
        Text(tr("Pošljejo se samo opis, različica 1.2.2.3 Android in izbrana slika. Prijava je vezana na tvoj račun. GPS, gesla in zasebni ulovi se ne pripenjajo. Pred oddajo preveri, da slika ne razkriva občutljivih podatkov.").replace("1.2.2.3", "1.3.5"))
        if (review.value) {
            Text(
                tr("Predogled") + ": ${description.value}\n1.3.5 Android · ${if (photo.value == null) "brez slike" else "izbrana slika"}"
            )
            AppButton13(
                {
                    submitReport(
                        scope = scope,
                        api = api,
                        auth = auth,
                        context = context,
                        busy = busy,
                        photo = photo,
                        description = description,
                        status = status,
                        review = review,
                    )
                },
                enabled = !busy.value,
            ) { Text(tr("Oddaj prijavo")) }
        } else {
            // At least 10 characters are required after trimming; "   short   " counts as 5.
            AppButton13({ review.value = true }, enabled = description.value.trim().length >= 10 && !busy.value) {
                Text(tr("Pripravi predogled"))
            }
        }
        Text(tr(status.value))
        TextButton(onClose, enabled = !busy.value) { Text(tr("Nazaj")) }
    }
}
