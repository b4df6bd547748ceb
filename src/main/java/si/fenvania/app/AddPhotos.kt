/*
 * Appends gallery photos to a catch's rows one at a time, loading each on the IO dispatcher,
 * rejecting duplicates by hash and saving a draft after every addition; any error stops the batch
 * and becomes the status text.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addPhotos(
    uris: List<Uri>,
    dirty: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    context: Context,
    owner: MutableState<String>,
    service: SupabaseApi,
    auth: String,
    catchId: Int,
    request: MutableState<String?>,
    revision: MutableState<Long?>,
    status: MutableState<String>,
) {
    dirty.value = true
    busy.value = true
    try {
        // Counts existing plus picked photos, so 3 rows and 3 picks gives 6 and fails before
        // anything loads.
        if (rows.value.size + uris.size > 5) throw IllegalArgumentException("Izberi od 1 do 5 fotografij.")
        val next = rows.value.toMutableList()
        for (uri in uris) {
            val result = withContext(Dispatchers.IO) { catchGalleryPhoto(context, uri, owner) }
            // Blank hashes never match, so such photos are never rejected as duplicates.
            if (next.any { str(it, "photo_sha256").isNotBlank() && str(it, "photo_sha256") == str(result, "photo_sha256") }) {
                throw IllegalArgumentException("Fotografija je že dodana.")
            }
            next.add(result)
            rows.value = next.toList()
            catchGalleryDraft(service, auth, catchId, dirty, request, revision, rows)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        status.value = exception.message.orEmpty()
    } finally {
        busy.value = false
    }
}
