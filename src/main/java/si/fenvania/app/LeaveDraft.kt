/*
 * Handles leaving a catch draft: discarding completes it, otherwise it is saved only if ready and
 * not already saved.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun leaveDraft(
    discard: Boolean,
    store: CatchDraft1222?,
    snapshot: JsonObject,
    image: Uri?,
    context: Context,
    version: Long?,
    draftReadyState: MutableState<Boolean>,
    draftSavedState: MutableState<Boolean>
) {
    // A null store skips both calls, and the save path throws when version is null.
    if (discard) store?.complete()
    else if (draftReadyState.value && !draftSavedState.value) store?.save(
        snapshot,
        image,
        context,
        requireNotNull(version)
    )
}
