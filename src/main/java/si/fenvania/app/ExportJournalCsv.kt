/*
 * Runs the CSV write on the IO dispatcher, then reports the outcome through the status state: a
 * fixed success message, or the exception's message when anything fails.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportJournalCsv(
    ctx: Context,
    uri: Uri,
    catches: MutableState<List<CatchItem>>,
    sessions: MutableState<List<JsonObject>>,
    journalFilter: MutableState<JournalFilter1222>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>
) {
    try {
        // withContext suspends until the write returns, so success is reported only after the
        // stream is written and closed.
        withContext(Dispatchers.IO) {
            writeJournalCsv(ctx, uri, catches, sessions, journalFilter, tripDetails)
        }
        status.value = "Izvoz je shranjen."
    } catch (e: Exception) {
        status.value = e.message ?: ""
    }
}
