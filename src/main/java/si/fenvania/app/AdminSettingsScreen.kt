package si.fenvania.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

internal val adminSettingsCloseLabel: @Composable RowScope.() -> Unit = {
    Text("‹ Admin", color = MaterialTheme.colorScheme.primary)
}

internal val adminSettingsCommunityLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Uporabniki, oglasi, lokacije in izdaje"))
}

/**
 * The admin's map and app settings. Every section edits one draft of the runtime settings; only
 * onSave sends it on. The draft starts again from initialSettings whenever the caller passes new
 * ones (after a save, the values the server returned).
 */
@Composable
fun AdminSettingsScreen(
    initialSettings: RuntimeSettings,
    busy: Boolean,
    status: String,
    service: SupabaseApi,
    token: String,
    api: Api,
    onClose: () -> Unit,
    onOpenV12Admin: () -> Unit,
    onSave: (RuntimeSettings) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = remember(initialSettings) { mutableStateOf(initialSettings) }
    val imageBusy = remember { mutableStateOf(false) }
    val imageStatus = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { loadPickedImage(imageBusy, context, uri, draft, imageStatus) }
    }
    val auth = "Bearer $token"
    // Facilities review: the feature switches, loaded here, and the pending suggestions.
    val facilityControls = remember { mutableStateOf<JsonObject?>(null) }
    val facilityStatus = remember { mutableStateOf("") }
    val facilities = AdminFacilitiesSettingsContent(scope, service, auth, facilityControls, facilityStatus,
        remember { mutableStateOf(emptyList()) }, remember { mutableStateOf(null) }, remember { mutableStateOf("") })
    LaunchedEffect(auth) {
        try {
            facilityControls.value = service.featureRows(auth, "rd_water_feature_controls", mapOf("order" to "id")).firstOrNull()
        } catch (e: Exception) {
            facilityStatus.value = e.message.orEmpty()
        }
    }
    // A picked ZIP goes to the home server; the Api of the Supabase backend refuses it.
    val zipStatus = remember { mutableStateOf("") }
    val zipPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            zipStatus.value = try {
                api.importZip(auth, zipFormPart(context, uri)).let {
                    trf134("ZIP je uvožen: primerki {specimens}, fotografije {images}, napake {errors}.",
                        "specimens" to it.created_specimens, "images" to it.imported_images, "errors" to it.errors.size)
                }
            } catch (e: Exception) {
                e.message.orEmpty()
            }
        }
    }
    // Leaving with an edited draft asks first; nothing leaves while saving or reading an image.
    val leave134 = exitDecision134(draft.value != initialSettings, enabled = !busy && !imageBusy.value)
    BackHandler { leave134(onClose) }
    Scaffold(
        topBar = { AdminSettingsCloseButtonContent(busy, { leave134(onClose) }, imageBusy)() }
    ) { padding ->
        AdminSettingsContent(leave134, onOpenV12Admin, busy, imageBusy, draft, picker, imageStatus, status, onSave,
            facilities, zipPicker.takeIf { api.supportsZip }, zipStatus)(padding)
    }
}
