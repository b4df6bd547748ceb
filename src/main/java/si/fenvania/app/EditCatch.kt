package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies one change to the gallery rows, then stores them as the draft. Edits are dropped while
 * another operation runs or after a failed save locked the gallery.
 */
fun editCatch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    service: SupabaseApi,
    auth: String,
    catchId: Int,
    dirty: MutableState<Boolean>,
    request: MutableState<String?>,
    revision: MutableState<Long?>,
    rows: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    block: () -> Unit,
) {
    if (busy.value || locked.value) return
    scope.launch {
        busy.value = true
        try {
            block()
            catchGalleryDraft(service, auth, catchId, dirty, request, revision, rows)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            status.value = error.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
}
