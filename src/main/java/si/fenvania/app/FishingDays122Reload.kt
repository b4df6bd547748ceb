package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * The fishing-days reload: the sessions, the waters their cards name and the catches they count.
 * The context lets the waters fall back to their saved copy when offline.
 */
internal suspend fun fishingDays122Reload(
    service: SupabaseApi,
    auth: String,
    sessions: MutableState<List<JsonObject>>,
    context: Context,
    waters: MutableState<List<Lake>>,
    catches: MutableState<List<CatchItem>>,
    status: MutableState<String>,
) {
    service.configureLocal(context)
    sessions.value = service.fishingSessions(auth)
    waters.value = service.lakes(auth)
    catches.value = service.catches(auth)
    status.value = ""
}
