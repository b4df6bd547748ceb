/*
 * Shows one button for each journal session dated today, with a fixed hint below them, inside a
 * scrolling column. Tapping a button sets the shared starting flag and launches
 * startOwnJournalTrip in the caller's scope. The session and every state holder are passed on, so
 * the load can update catches, waters, sessions, trip details and status. The MutableState objects
 * belong to the caller: this composable reads sessions and starting and writes only starting.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Recomposes whenever sessions or starting change, because both are read during composition.
 * Nothing here sets starting back to false.
 */
@Composable
internal fun OwnJournalPage1222Content(
    sessions: MutableState<List<JsonObject>>,
    starting: MutableState<Boolean>,
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    legacyStart: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    api: Api,
    context: Context,
    diskKey: String,
    rows: MutableState<List<CatchItem>>,
    waters: MutableState<List<Lake>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
) {
    // Vertical scrolling keeps every matching button reachable when the list is taller than the
    // screen. The 8 dp spacing separates the buttons from each other and from the hint.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only sessions recorded today can be continued from here.
        sessions.value
            .filter { str(it, "session_date") == today122() }
            .forEach { session ->
                TextButton(
                    enabled = !starting.value,
                    onClick = {
                        starting.value = true
                        scope.launch {
                            // starting is set before the coroutine starts, so every button is
                            // disabled at once and a second tap cannot launch a parallel load.
                            // starting is also handed to startOwnJournalTrip.
                            startOwnJournalTrip(
                                service,
                                auth,
                                session,
                                legacyStart,
                                api,
                                loaded,
                                rows,
                                waters,
                                sessions,
                                tripDetails,
                                status,
                                context,
                                diskKey,
                                starting,
                            )
                        }
                    },
                ) { OwnJournalSessionLabel(session) }
            }
        // Shown every time, even when no session is dated today, because it tells the user to
        // record today's fishing day before choosing a new water.
        Text(tr("Za novo vodo najprej zabeleži današnji lovni dan. Tam lahko vpišeš tudi obisk brez ulova."))
    }
}
