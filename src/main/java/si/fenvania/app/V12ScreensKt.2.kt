/*
 * Shows one shared-water catalog screen: it loads catalog data and the catch-confirmation setting,
 * then draws a top bar, an optional full-size photo dialog and a body. SharedWaterScreen owns
 * every piece of screen state as remembered MutableState objects and passes them down, so the body
 * can both read and change them. The body is only a pass-through to SharedWaterScreen6, which
 * builds the content that receives the Scaffold padding. Setting bigPhoto to a path pair opens the
 * photo dialog, and clearing it closes the dialog.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Shared water screen: loads the catalog data and whether catches need
 *  confirmation, and shows a top bar, a full-size photo dialog and the body. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedWaterScreen(
    service: SupabaseApi,
    context: Context,
    token: String,
    catalogUrl: String,
    title: String,
    backLabel: String = "\u2190 Zemljevid",
    content: (@Composable () -> Unit)? = null,
    onClose: () -> Unit,
) {
    // A blank token means no authorization header.
    val auth = if (token.isBlank()) null else "Bearer $token"
    // The scope belongs to this composition and is handed to the body, so the work it launches is
    // cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()

    // These states survive recomposition through remember but are not saved across process or
    // configuration recreation, because none of them uses rememberSaveable.
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val note = remember { mutableStateOf("") }
    val dirty = remember { mutableStateOf(false) }
    val own = remember { mutableStateOf<List<CatchItem>>(emptyList()) }
    val pending = remember { mutableStateOf<CatchItem?>(null) }
    val comment = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val showMap = remember { mutableStateOf(false) }
    // Starts as true so confirmations stay required until the check below finishes, and also when
    // that check fails.
    val requireConfirms = remember { mutableStateOf(true) }

    // Admins always require confirmations; otherwise the config flag decides.
    LaunchedEffect(Unit) {
        // runCatching swallows any failure from either call. The || short-circuits, so an admin
        // skips the config fetch, and a missing token skips the admin check.
        runCatching {
            requireConfirms.value = (auth != null && service.isAdmin(auth)) ||
                flag(service.v1221(auth, "config").asJsonObject, "require_catch_confirmations")
        }
    }

    // Null means no dialog is shown. A pair holds the arguments later passed to SharedImage.
    val bigPhoto = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on catalogUrl, so a new URL cancels the running load and starts a fresh one.
    LaunchedEffect(catalogUrl) {
        try {
            sharedWaterScreenRefresh(service, auth, catalogUrl, data, own)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops when the key changes or the
            // screen leaves. Other errors go into status, and a null message becomes an empty
            // string.
            throw e
        } catch (e: Exception) {
            status.value = e.message ?: ""
        }
    }

    // Unsaved work means any of these: a chosen photo, a non-blank note, the dirty flag or a
    // pending catch. The returned action serves both the app-bar button and system back.
    val close134 = confirmExit134(
        photoUri.value != null || !note.value.isBlank() || dirty.value || pending.value != null,
        enabled = !busy.value,
        onClose = onClose,
    )

    // System back is consumed even while busy, so it neither closes the screen nor falls through
    // to the default back behaviour.
    BackHandler { if (!busy.value) close134() }

    // Copying the state into a local value lets the null check smart-cast it for the dialog call.
    val p = bigPhoto.value
    if (p != null) {
        // Turning off the platform default width lets the photo dialog grow wider than a normal
        // dialog.
        Dialog(
            onDismissRequest = { bigPhoto.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface {
                SharedWaterBigPhoto(service, auth, p, title, bigPhoto)
            }
        }
    }

    // The Scaffold's inner padding is forwarded to the body so the content is not drawn under the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    TextButton(onClick = close134, enabled = !busy.value) { Text(backLabel) }
                },
            )
        },
    ) { padding ->
        SharedWaterScreenBody(
            content,
            service,
            auth,
            catalogUrl,
            context,
            scope,
            bigPhoto,
            data,
            title,
            busy,
            photoUri,
            status,
            note,
            dirty,
            own,
            pending,
            comment,
            showMap,
            contact,
            requireConfirms,
            padding,
        )
    }
}

/**
 * Both the close button and an outside dismiss clear bigPhoto, which removes the dialog on the
 * next recomposition.
 */
@Composable
private fun SharedWaterBigPhoto(
    service: SupabaseApi,
    auth: String?,
    photo: Pair<String, String>,
    title: String,
    bigPhoto: MutableState<Pair<String, String>?>,
) {
    // The pair holds the stored path and its storage name.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title takes all remaining width, which pushes the close button to the row's end.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton({ bigPhoto.value = null }) { Text(tr("Zapri")) }
        }
        SharedImage(service, auth, photo.first, photo.second, title)
    }
}

/**
 * Only renames the service and token parameters and forwards every argument in
 * SharedWaterScreen6's order.
 */
@Composable
private fun SharedWaterScreenBody(
    content: @Composable (() -> Unit)?,
    api: SupabaseApi,
    authHeader: String?,
    catalogUrl: String,
    context: Context,
    scope: CoroutineScope,
    bigPhoto: MutableState<Pair<String, String>?>,
    data: MutableState<JsonObject?>,
    title: String,
    busy: MutableState<Boolean>,
    photoUri: MutableState<Uri?>,
    status: MutableState<String>,
    note: MutableState<String>,
    dirty: MutableState<Boolean>,
    own: MutableState<List<CatchItem>>,
    pending: MutableState<CatchItem?>,
    comment: MutableState<String>,
    showMap: MutableState<Boolean>,
    contact: MutableState<String>,
    requireConfirms: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // SharedWaterScreen6 returns a function, and that function is called right away with the
    // Scaffold padding.
    SharedWaterScreen6(content, api, authHeader, catalogUrl, context, scope, bigPhoto, data, title, busy, photoUri, status, note, dirty, own, pending, comment, showMap, contact, requireConfirms)(padding)
}
