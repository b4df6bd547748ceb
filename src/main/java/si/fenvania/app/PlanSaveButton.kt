/*
 * Renders a button that saves the current plan draft through the API and then refreshes the
 * surrounding state. The refresh records the draft's lake as recently used, clears the
 * controller's edited plan and reloads the plans and checklist. All steps run in order inside
 * task, which receives the scope plus the shared busy and status states. The button is disabled
 * while busy is true.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal class PlanSaveButton(
    private val scope: CoroutineScope,
    private val api: SupabaseApi,
    private val auth: String,
    private val draft: MutableState<PlanDraft134>,
    private val waters: MutableState<List<Lake>>,
    private val recent: MutableState<List<Int>>,
    private val prefs: MutableState<SharedPreferences?>,
    private val controller: Planner134Controller,
    private val plans: MutableState<List<JsonObject>>,
    private val checklist: MutableState<JsonObject>,
    private val onChanged: (Boolean) -> Unit,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
                AppButton13(
            enabled = !busy.value,
            onClick = {
                task(scope, busy, status) {
                    // Sends the draft, serialized against the current lake list, under the
                    // save_plan action.
                    api.journal134(
                        auth,
                        "save_plan",
                        draft.value.payload(
                            waters.value
                        ),
                    )
                    // Runs after the save request, so if the lake id is null, requireNotNull
                    // throws and the remaining steps are skipped.
                    rememberWater(
                        recent,
                        prefs,
                        requireNotNull(draft.value.lakeId)
                    )
                    controller.editPlan = null
                    reloadPlanner134(
                        api,
                        auth,
                        plans,
                        checklist
                    )
                    // Reports false only after every earlier step finished without throwing.
                    onChanged(false)
                }
            },
            content = ComposableSingletonsJournalPlanner134Kt.lambda1979713870,
        )
    }
}
