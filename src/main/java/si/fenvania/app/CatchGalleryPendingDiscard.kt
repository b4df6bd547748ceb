/*
 * Discards every pending photos entry for one catch on the server, takes the remote revision, and
 * reloads the draft through catchGalleryDraft. It then unlocks the gallery and clears the reviewed
 * state. busy covers the whole run, and any failure other than cancellation leaves its message in
 * status and skips the later steps.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

suspend fun catchGalleryPendingDiscard(
    service: SupabaseApi,
    auth: String,
    remote: JsonObject,
    busy: MutableState<Boolean>,
    catchId: Int,
    revision: MutableState<Long?>,
    dirty: MutableState<Boolean>,
    request: MutableState<String?>,
    rows: MutableState<List<JsonObject>>,
    locked: MutableState<Boolean>,
    reviewed: MutableState<JsonObject?>,
    status: MutableState<String>
) {
    busy.value = true
    try {
        service.pendingEntries(auth)
            .filter {
                // An entry without catch_id yields null, so it never matches and is kept.
                it.str("kind") == "photos" &&
                    it["catch_id"]?.asInt == catchId
            }
            .forEach { service.discardPending134(auth, it.str("id")) }
        // This runs only after every discard succeeded and before catchGalleryDraft, which
        // receives revision.
        revision.value = remote["revision134"].asLong
        catchGalleryDraft(
            service,
            auth,
            catchId,
            dirty,
            request,
            revision,
            rows
        )
        locked.value = false
        reviewed.value = null
        status.value =
            "Izbor je ohranjen. Preveri ga in " +
                "ponovno shrani."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        status.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
