/*
 * Renders the expanded journal section. It shows a month picker that filters sessions by date,
 * with edit, trip and overview entries for each matching session. It also lists gear from the
 * notes document, falls back to a plans list when the planner is unavailable, and embeds the
 * planner. Shared MutableState holders carry user choices out to the caller and fresh data back
 * in. Clicking an existing item sets editing to that object and editor to a section key, while the
 * add buttons set editing to null. Planner changes run through task and then refreshAfterSave,
 * which reloads details and notes.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * All inputs are captured at construction. The MutableState parameters are shared with the caller,
 * so writes here (selected day, editor choice) reach the caller, and values replaced elsewhere
 * appear on the next recomposition.
 */
internal class JournalExtrasColumnContent(
    private val expanded: Boolean,
    private val sessions: List<JsonObject>,
    private val planner: Planner134Controller,
    private val service: SupabaseApi,
    private val context: Context,
    private val auth: String,
    private val scope: CoroutineScope,
    private val onReload: () -> Unit,
    private val selectedDay: MutableState<String?>,
    private val onEditVisit: (JsonObject) -> Unit,
    private val catches: List<CatchItem>,
    private val onPhoto: (CatchItem) -> Unit,
    private val tripEditor: MutableState<JsonObject?>,
    private val details: MutableState<List<JsonObject>>,
    private val notes: MutableState<JsonObject>,
    private val editing: MutableState<JsonObject?>,
    private val editor: MutableState<String?>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content(): Unit {
        // When expanded is false nothing is emitted at all, including the status text at the end.
        if (this@JournalExtrasColumnContent.expanded) {
            Text(tr("Vabe in oprema ribolovov"), style = MaterialTheme.typography.titleMedium)
            JournalMonth134(
                sessions = this@JournalExtrasColumnContent.sessions,
                onDate = { value -> this@JournalExtrasColumnContent.selectedDay.value = value },
            )
            for (session in this@JournalExtrasColumnContent.sessions) {
                // A null selectedDay shows every session. Otherwise only sessions whose
                // session_date string equals the picked value are shown, so several sessions on
                // the same date all appear.
                if (((this@JournalExtrasColumnContent.selectedDay.value == null) || (str(session, "session_date") == this@JournalExtrasColumnContent.selectedDay.value))) {
                    TextButton(onClick = { this@JournalExtrasColumnContent.onEditVisit(session) }) { Text(tr("Uredi obisk")) }
                    TextButton(onClick = { this@JournalExtrasColumnContent.tripEditor.value = session }) { Text(str(session, "session_date")) }
                    // The detail row is matched by its session_id against the session's id.
                    // firstOrNull gives null when no row matches and uses only the first one when
                    // several share the id.
                    val detail = this@JournalExtrasColumnContent.details.value.firstOrNull { str(it, "session_id") == str(session, "id") }
                    TripOverview134(session, this@JournalExtrasColumnContent.catches, detail, this@JournalExtrasColumnContent.onPhoto)
                }
            }
            Text(tr("Oprema in naveze"), style = MaterialTheme.typography.titleMedium)
            // Gear rows come from the "document" member of the current notes value, so replacing
            // notes after a reload changes this list on recomposition.
            val document = this@JournalExtrasColumnContent.notes.value.getAsJsonObject("document")
            for (item in rows(document, "gear")) {
                val gear = item.asJsonObject
                // Setting both editing to this gear object and editor to "gear" marks an edit of
                // an existing entry.
                TextButton(onClick = {
                    this@JournalExtrasColumnContent.editing.value = gear
                    this@JournalExtrasColumnContent.editor.value = "gear"
                }) { Text(str(gear, "name")) }
            }
            // A null editing with the "gear" key marks a new entry rather than an edit.
            OutlinedButton(onClick = {
                this@JournalExtrasColumnContent.editing.value = null
                this@JournalExtrasColumnContent.editor.value = "gear"
            }) { Text(tr("Dodaj opremo")) }
            // Plans are listed from the notes document when the planner is not available
            if (!this@JournalExtrasColumnContent.planner.available) {
                Text(tr("Načrtovanje ribolova"), style = MaterialTheme.typography.titleMedium)
                // The same notes document is read again, this time for its "plans" rows.
                val plansDocument = this@JournalExtrasColumnContent.notes.value.getAsJsonObject("document")
                for (item in rows(plansDocument, "plans")) {
                    val plan = item.asJsonObject
                    Text(str(plan, "date") + " · " + str(plan, "water"))
                    Text(str(plan, "checklist"))
                    ActionRow134 {
                        // ActionRowContent gets the plan together with editing, editor and status,
                        // so its actions can open the editor or report through the shared states.
                        ActionRowContent(plan, this@JournalExtrasColumnContent.context, this@JournalExtrasColumnContent.editing, this@JournalExtrasColumnContent.editor, this@JournalExtrasColumnContent.status)
                    }
                }
                OutlinedButton(onClick = {
                    this@JournalExtrasColumnContent.editing.value = null
                    this@JournalExtrasColumnContent.editor.value = "plans"
                }) { Text(tr("Dodaj načrt")) }
            }
            // The save runs inside task with busy and status, and the refresh flag is passed
            // through unchanged.
            val onSave: (kotlin.Boolean) -> Unit = { refresh: Boolean ->
                task(this@JournalExtrasColumnContent.scope, this@JournalExtrasColumnContent.busy, this@JournalExtrasColumnContent.status) {
                    // The refresh flag comes from the planner's onChanged callback. Details and
                    // notes are reloaded on every save, and onReload runs only when refresh is
                    // true.
                    refreshAfterSave(
                        refresh = refresh,
                        onReload = this@JournalExtrasColumnContent.onReload,
                        service = this@JournalExtrasColumnContent.service,
                        auth = this@JournalExtrasColumnContent.auth,
                        details = this@JournalExtrasColumnContent.details,
                        notes = this@JournalExtrasColumnContent.notes,
                    )
                }
            }
            // showPlanning is fixed to true. legacy and details pass the notes object and details
            // list read during this composition.
            JournalPlanner134(
                service = this@JournalExtrasColumnContent.service,
                context = this@JournalExtrasColumnContent.context,
                auth = this@JournalExtrasColumnContent.auth,
                controller = this@JournalExtrasColumnContent.planner,
                showPlanning = true,
                legacy = this@JournalExtrasColumnContent.notes.value,
                details = this@JournalExtrasColumnContent.details.value,
                onChanged = onSave,
            )
            // Whatever string is currently in status is passed through tr before it is shown.
            Text(tr(this@JournalExtrasColumnContent.status.value))
        }
    }

}
