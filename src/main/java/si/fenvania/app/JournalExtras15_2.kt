/*
 * Draws the trip-details save button and hands task the save work as a separate suspend object.
 * The planner, session, reload callback and field states are only passed through, and the button
 * reads none of them.
 */
package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * Save button for the trip-details editor. The work runs through task, which gets
 * busy and status.
 */
internal class JournalExtras15_2(
    private val scope: CoroutineScope,
    private val planner: Planner134Controller,
    private val service: SupabaseApi,
    private val auth: String,
    private val s: JsonObject,
    private val bait: androidx.compose.runtime.MutableState<String>,
    private val gear: androidx.compose.runtime.MutableState<String>,
    private val method: androidx.compose.runtime.MutableState<String>,
    private val wind: androidx.compose.runtime.MutableState<String>,
    private val waterTemp: androidx.compose.runtime.MutableState<String>,
    private val level: androidx.compose.runtime.MutableState<String>,
    private val onReload: () -> Unit,
    private val tripEditor: androidx.compose.runtime.MutableState<JsonObject?>,
    private val details: androidx.compose.runtime.MutableState<List<JsonObject>>,
    private val notes: androidx.compose.runtime.MutableState<JsonObject>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The states are passed rather than their values, so the save uses whatever is typed when
        // the work runs, not what was there when the button was drawn.
        AppButton13(onClick = { task(scope, busy, status, JournalExtras15_2_1_1_1(planner, service, auth, s, onReload, bait, gear, method, wind, waterTemp, level, tripEditor, details, notes)) }) { Text("Shrani".tr()) }
    }
}
