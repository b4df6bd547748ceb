/*
 * Returns the draft's stored JSON snapshot by delegating to its read.
 */
package si.fenvania.app

import com.google.gson.JsonObject

private suspend fun readCatchDraft(draft: CatchDraft1222): JsonObject? {
    return draft.read()
}
