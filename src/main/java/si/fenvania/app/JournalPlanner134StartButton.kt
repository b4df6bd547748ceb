/*
 * Shows the button that confirms a trip start. Tapping it passes journalPlanner134StartTrip to
 * task together with scope, busy and status, and forwards every piece of form state unchanged. The
 * button is enabled only while busy is false and a lake has been chosen.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun JournalPlanner134StartButton(
    scope:CoroutineScope, times135:MutableState<Boolean>, manualLat135:MutableState<String>,
    manualLon135:MutableState<String>, position:MutableState<Pair<Double,Double>?>, service:SupabaseApi,
    auth:String, startDay135:MutableState<String>, startTime135:MutableState<String>, request:String,
    plan:JsonObject?, lake:MutableState<Int?>, period:MutableState<String>, conditions:MutableState<String>,
    note:MutableState<String>, recent:MutableState<List<Int>>,
    prefs:MutableState<SharedPreferences?>, controller:Planner134Controller,
    plans:MutableState<List<JsonObject>>, checklist:MutableState<JsonObject>,
    onChanged:(Boolean)->Unit, busy:MutableState<Boolean>, status:MutableState<String>
) {
    // Requiring a lake here matches journalPlanner134StartTrip, which calls requireNotNull on
    // lake.value only after the journal request has already been sent.
    AppButton13(
        {task(scope,busy,status){journalPlanner134StartTrip(service,auth,request,plan,controller,onChanged,times135,manualLat135,manualLon135,position,startDay135,startTime135,lake,period,conditions,note,recent,prefs,plans,checklist)}},
        enabled=!busy.value&&lake.value!=null
    ) { Text(tr("Potrdi začetek odhoda")) }
}
