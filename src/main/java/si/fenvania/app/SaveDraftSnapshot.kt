/*
 * Saves a JSON snapshot, optional photo and version by passing them straight to the draft store's
 * save.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import com.google.gson.JsonObject

private suspend fun saveDraftSnapshot(
    store: CatchDraft1222,
    snapshot: JsonObject,
    draftPhoto: Uri?,
    context: Context,
    version: Long
) {
    store.save(
        snapshot,
        draftPhoto,
        context,
        version
    )
}
