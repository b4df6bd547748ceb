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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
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
    // Leaving with an edited draft asks first; nothing leaves while saving or reading an image.
    val leave134 = exitDecision134(draft.value != initialSettings, enabled = !busy && !imageBusy.value)
    BackHandler { leave134(onClose) }
    Scaffold(
        topBar = { AdminSettingsCloseButtonContent(busy, { leave134(onClose) }, imageBusy)() }
    ) { padding ->
        AdminSettingsContent(leave134, onOpenV12Admin, busy, imageBusy, draft, picker, imageStatus, status, onSave)(padding)
    }
}
