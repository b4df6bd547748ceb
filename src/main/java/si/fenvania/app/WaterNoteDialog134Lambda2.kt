/*
 * Draws a scrollable dialog for editing one note tied to a single water. It does not own its
 * state: every value is a MutableState passed in by the caller and read or written on each
 * recomposition. Typing caps the note, clears any pending request and stores a local draft through
 * waterNoteDialog134Draft. The save button launches reviewWaterNote on the given scope, and the
 * remaining actions go to WaterNoteActions with the same shared states. While busy is true, the
 * back gesture and the save button are disabled.
 */
package si.fenvania.app

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references to the caller's states and callbacks, so any change made here through them
 * is seen by every other holder of the same state.
 */
internal class WaterNoteDialog134Lambda2(
  private val close: () -> Unit,
  private val busy: MutableState<Boolean>,
  private val water: MapWater,
  private val prefs: SharedPreferences,
  private val scope: CoroutineScope,
  private val service: SupabaseApi,
  private val auth: String,
  private val text: MutableState<String>,
  private val locked: MutableState<Boolean>,
  private val request: MutableState<String?>,
  private val owner: MutableState<String>,
  private val revision: MutableState<Long?>,
  private val status: MutableState<String?>,
  private val reviewed: MutableState<JsonObject?>,
  private val onClose: () -> Unit,
  private val baseline: MutableState<String>
) {
  @Composable
  operator fun invoke() {
    // The handler is enabled only while busy is false, so a back press during work is not handled
    // here.
    BackHandler(enabled = !waterNoteDialog134Busy(busy), onBack = close)
    Surface {
        Column(
            Modifier.testTag("water-note134")
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .verticalScroll(
                    rememberScrollState(),
                )
                .padding(16.dp),
            Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "${tr("Moja opomba za vodo")} · ${water.name}",
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                tr("Opomba je zasebna in vezana na tvoj račun ter izbrano vodo."),
                style = MaterialTheme.typography.bodySmall,
            )
            val noteText = waterNoteDialog134Text(text)
            // The field is disabled when either busy or locked is true, so neither typing nor
            // draft saving can happen while an operation runs or the note is locked.
            OutlinedTextField(
                value = noteText,
                onValueChange =
                    remember(water, prefs) {
                        { value: String ->
                            waterNoteDialog134SetText(text, value.take(10_000))
                            // The request is cleared before the draft call, so draft always
                            // receives a null request after an edit.
                            waterNoteDialog134ClearRequest(request)
                            waterNoteDialog134Draft(
                                water,
                                prefs,
                                owner,
                                text,
                                revision,
                                request,
                                status,
                            )
                        }
                    },
                enabled = !waterNoteDialog134Busy(busy) && !waterNoteDialog134Locked(locked),
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(tr("Moja opomba"))
                },
                minLines = 5,
            )
            // A null status becomes an empty string before tr is applied.
            Text(tr(waterNoteDialog134Status(status)))
            OutlinedButton(
                enabled = !waterNoteDialog134Busy(busy),
                onClick =
                    remember(scope, service, auth, water) {
                        {
                            // Each click starts a new coroutine; reviewWaterNote receives busy,
                            // reviewed and status, so whatever it writes to them shows up in this
                            // dialog.
                            scope.launch {
                                reviewWaterNote(
                                    service,
                                    auth,
                                    water,
                                    busy,
                                    reviewed,
                                    status,
                                )
                            }
                        }
                    },
            ) {
                Text(tr("Shrani opombo"))
            }
            // WaterNoteActions gets both onClose and close along with the shared states, so its
            // buttons can change the same text, revision and status shown above.
            ActionRow134 {
              WaterNoteActions(
            scope,
            water,
            prefs,
            service,
            auth,
            onClose,
            close,
            busy,
            locked,
            revision,
            request,
            owner,
            text,
            status,
            baseline)
        }
        }
    }
  }
}

private fun waterNoteDialog134Busy(state: MutableState<Boolean>): Boolean = state.value

private fun waterNoteDialog134Locked(state: MutableState<Boolean>): Boolean = state.value

private fun waterNoteDialog134Text(state: MutableState<String>): String = state.value

private fun waterNoteDialog134SetText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun waterNoteDialog134ClearRequest(state: MutableState<String?>) {
  state.value = null
}

/**
 * Maps a null status to an empty string, so the status line always has text to show, even if that
 * text is empty.
 */
private fun waterNoteDialog134Status(state: MutableState<String?>): String = state.value.orEmpty()

// Keeps the typed note as the local draft of this account and water (see draft in WaterNote134.kt).
internal fun waterNoteDialog134Draft(water: MapWater, prefs: SharedPreferences, owner: MutableState<String>, text: MutableState<String>, revision: MutableState<Long?>, request: MutableState<String?>, status: MutableState<String?>): Boolean =
  draft(water, prefs, owner.value, text.value, revision.value, request.value) { status.value = it }
