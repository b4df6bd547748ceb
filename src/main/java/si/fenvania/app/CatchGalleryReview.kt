/*
 * Loads the catch's photo data through media134 into reviewed, and sets busy while the call runs.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlin.coroutines.cancellation.CancellationException

suspend fun catchGalleryReviewLoad(
    service: SupabaseApi,
    auth: String,
    catchId: Int,
    busy: MutableState<Boolean>,
    reviewed: MutableState<JsonObject?>,
    status: MutableState<String>,
) {
    busy.value = true
    try {
        val payload = service.media134(auth, "photos", mapOf("id" to catchId))
        reviewed.value = payload
    } catch (cause: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Other errors only put their
        // message into status, and finally always clears busy.
        if (cause is CancellationException) throw cause
        status.value = cause.message.orEmpty()
    } finally {
        busy.value = false
    }
}
