/*
 * Builds the journal CSV from the current catches, the sessions narrowed by exportSessions134
 * under the active filter, and the trip details, then writes it as UTF-8 bytes to the given URI.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

suspend fun writeJournalCsv(
    ctx: Context,
    uri: Uri,
    catches: MutableState<List<CatchItem>>,
    sessions: MutableState<List<JsonObject>>,
    journalFilter: MutableState<JournalFilter1222>,
    tripDetails: MutableState<List<JsonObject>>
) {
    (ctx.contentResolver.openOutputStream(uri) ?: error("Datoteka ni dosegljiva")).use { out ->
        out.write(
            journalCsv134(
                catches.value,
                exportSessions134(sessions.value, journalFilter.value),
                tripDetails.value
            ).toByteArray()
        )
    }
}
