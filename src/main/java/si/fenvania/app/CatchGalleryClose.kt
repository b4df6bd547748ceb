/*
 * Saves the catch's current gallery rows as a draft, sending the known revision, and calls next
 * only if that save returns without throwing. busy is set for the whole call, and a failure's
 * message goes into status instead.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

suspend fun catchGalleryClose(
    service: SupabaseApi,
    auth: String,
    catchId: Int,
    next: () -> Unit,
    busy: MutableState<Boolean>,
    revision: MutableState<Long?>,
    rows: MutableState<List<JsonObject>>,
    status: MutableState<String>
) {
    busy.value = true
    try {
        service.galleryDraft134(
            auth,
            catchId,
            revision.value,
            rows.value
        )
        next()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than being shown as an error.
        throw error
    } catch (error: Exception) {
        status.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
