/*
 * Runs one save of a catch's photo rows. It marks busy, fixes a request id, then sends a JSON
 * payload while reporting progress; after that it removes the draft and clears the dirty flag. A
 * failure other than cancellation locks editing and shows the error text instead, and busy is
 * cleared on every exit.
 */
package si.fenvania.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GallerySaveCoroutine(
    private val service: SupabaseApi,
    private val auth: String,
    private val catchId: Int,
    private val onSaved: () -> Unit,
    private val setBusy: (Boolean) -> Unit,
    private val getRequestId: () -> String?,
    private val setRequestId: (String?) -> Unit,
    private val getRevision: () -> Long?,
    private val getRows: () -> List<JsonObject>,
    private val setDirty: (Boolean) -> Unit,
    private val setLocked: (Boolean) -> Unit,
    private val setStatus: (String) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    suspend fun save() {
        setBusy(true)
        // keep the request id across retries
        setRequestId(getRequestId() ?: UUID.randomUUID().toString())
        try {
            val payload = JsonObject().apply {
                addProperty("id", getRequestId())
                addProperty("kind", "photos")
                addProperty("catch_id", catchId)
                addProperty("revision", getRevision())
                addProperty("created_at", Instant.now().toString())
                add("photos", JsonArray().apply { getRows().forEach { add(it) } })
            }
            val progress: (Int?, Int?, Long?, Long?) -> Unit = { operation, count, value, total ->
                scope.launch(Dispatchers.Main) {
                    // Each progress report is posted to the main dispatcher; for example,
                    // arguments 2, 5, 1024 and 4096 show "2/5: 1024/4096", and a null argument
                    // prints as null.
                    setStatus("$operation/$count: $value/$total")
                }
            }
            service.saveGallery134(auth, payload, progress)
            // Reached only if the upload call returns without throwing; if draft removal then
            // throws, the gallery has already been sent, but dirty stays set and editing is
            // locked.
            service.removeGalleryDraft134(auth, catchId)
            setDirty(false)
            onSaved()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates and is not reported as a save
            // error; the finally block still clears busy.
            throw error
        } catch (error: Exception) {
            setLocked(true)
            setStatus(error.message.orEmpty())
        } finally {
            setBusy(false)
        }
    }
}
