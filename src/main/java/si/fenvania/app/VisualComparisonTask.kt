package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Passes every argument unchanged to compare; auth may be null here.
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
    compare(
        lakeId = lakeId,
        photo = photo,
        fishName = fishName,
        fishSpecies = fishSpecies,
        context = context,
        service = service,
        auth = auth,
        busy = busy,
        rows = rows,
        status = status,
    )
}
