package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Stores the current rows as the catch's gallery draft under the held revision. The rows changed,
 * so the form counts as edited and an earlier save request no longer applies.
 */
suspend fun catchGalleryDraft(
    service: SupabaseApi,
    auth: String,
    catchId: Int,
    dirty: MutableState<Boolean>,
    request: MutableState<String?>,
    revision: MutableState<Long?>,
    rows: MutableState<List<JsonObject>>,
) {
    dirty.value = true
    request.value = null
    service.galleryDraft134(auth, catchId, revision.value, rows.value)
}
