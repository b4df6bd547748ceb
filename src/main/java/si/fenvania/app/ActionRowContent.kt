/*
 * Shows three text buttons inside a flow row for a catch's photo gallery: add photos, save and
 * close. Each button's enabled state is recomputed on every recomposition from MutableState
 * holders that the caller owns. The save coroutine writes to those same holders, so its changes
 * show up here. Adding launches the image picker, saving runs a GallerySaveCoroutine in the
 * supplied scope, and closing calls the close callback.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. Each MutableState is read here to enable buttons, and for saving it
 * is handed on as getter and setter lambdas, so every write lands in the caller's state.
 */
internal class ActionRowContent(
    private val picker: androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val catchId: Int,
    private val service: SupabaseApi,
    private val auth: String,
    private val onSaved: () -> Unit,
    private val close: () -> Unit,
    private val busyDelegate: MutableState<Boolean>,
    private val lockedDelegate: MutableState<Boolean>,
    private val revisionDelegate: MutableState<Long?>,
    private val rowsDelegate: MutableState<List<JsonObject>>,
    private val requestDelegate: MutableState<String?>,
    private val statusDelegate: MutableState<String>,
    private val dirtyDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // at most five photos per catch
        val pickEnabled =
            !busyDelegate.value &&
                !lockedDelegate.value &&
                revisionDelegate.value != null &&
                rowsDelegate.value.size < 5
        // Remembered against the launcher so the same click lambda is reused across
        // recompositions; the picker asks for any image MIME type.
        val pickAction: () -> Unit = remember(this@ActionRowContent.picker) {
            { this@ActionRowContent.picker.launch("image/*") }
        }
        TextButton(
            onClick = pickAction,
            enabled = pickEnabled,
        ) {
            Text(tr("Dodaj fotografije"))
        }
        // Saving needs a known revision and at least one row. Busy or locked blocks it, so after a
        // failed save sets locked, this button stays off.
        val saveEnabled =
            !busyDelegate.value &&
                !lockedDelegate.value &&
                revisionDelegate.value != null &&
                rowsDelegate.value.isNotEmpty()
        val saveAction: () -> Unit = remember(
            this@ActionRowContent.scope,
            this@ActionRowContent.catchId,
            this@ActionRowContent.service,
            this@ActionRowContent.auth,
            this@ActionRowContent.onSaved,
        ) {
            {
                // Each click launches a new coroutine; the busy flag that save sets turns the
                // button off on the next recomposition.
                this@ActionRowContent.scope.launch {
                    val saver = GallerySaveCoroutine(
                        service = this@ActionRowContent.service,
                        auth = this@ActionRowContent.auth,
                        catchId = this@ActionRowContent.catchId,
                        onSaved = this@ActionRowContent.onSaved,
                        setBusy = { this@ActionRowContent.busyDelegate.value = it },
                        getRequestId = { this@ActionRowContent.requestDelegate.value },
                        setRequestId = { this@ActionRowContent.requestDelegate.value = it },
                        getRevision = { this@ActionRowContent.revisionDelegate.value },
                        getRows = { this@ActionRowContent.rowsDelegate.value },
                        setDirty = { this@ActionRowContent.dirtyDelegate.value = it },
                        setLocked = { this@ActionRowContent.lockedDelegate.value = it },
                        setStatus = { this@ActionRowContent.statusDelegate.value = it },
                        scope = this@ActionRowContent.scope,
                    )
                    saver.save()
                }
            }
        }
        TextButton(
            onClick = saveAction,
            enabled = saveEnabled,
        ) {
            Text(tr("Shrani"))
        }
        // Close stays enabled while locked; only a running operation disables it.
        val closeEnabled = !busyDelegate.value
        TextButton(
            onClick = this@ActionRowContent.close,
            enabled = closeEnabled,
        ) {
            Text(tr("Zapri"))
        }
    }
}
