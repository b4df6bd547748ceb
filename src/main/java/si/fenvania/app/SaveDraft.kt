/*
 * Forwards the snapshot, optional photo, context and version to the store's save unchanged.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject

fun saveDraft(
    store: CatchDraft1222,
    snapshot: JsonObject,
    draftPhoto: Uri?,
    context: Context,
    version: Long
) {
    store.save(snapshot, draftPhoto, context, version)
}
