/*
 * Launches fishingDays122CopyLoad for one session in the given scope and passes it the shared
 * template, edit, date and editing states. Invoking returns at once without waiting for the load.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveFishingDayAction(
    private val scope: CoroutineScope,
    private val session: JsonObject,
    private val service: SupabaseApi,
    private val auth: String,
    private val copyTemplate: MutableState<JsonObject?>,
    private val edit: MutableState<JsonObject?>,
    private val selectedDate: MutableState<String>,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            fishingDays122CopyLoad(session, service, auth, copyTemplate, edit, selectedDate, editing)
        }
    }
}
