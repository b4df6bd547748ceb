/*
 * Wraps runVisualComparison as a suspending call. It takes a photo Uri, a fish name and species,
 * an optional lake id and auth, and the shared busy, rows and status states.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Passes every argument unchanged to runVisualComparison; auth may be null here.
 */
internal suspend fun visualComparisonTask(
    lakeId: Int?,
    photo: Uri,
    fishName: String,
    fishSpecies: String,
    context: Context,
    service: SupabaseApi,
    auth: String?,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    status: MutableState<String>,
) {
    runVisualComparison(lakeId, photo, fishName, fishSpecies, context, service, auth, busy, rows, status)
}
