/*
 * Turns journal state held in MutableState fields into one call to JournalExtras, passing the
 * current sessions and rows plus remembered callbacks. Picking a session clears historyFish,
 * stores the session and sets add to true. Choosing a photo or a visit writes it to photo or
 * visitEditor. The reload callback wraps a ReloadJournalAction built from the shared scope, api,
 * auth and state holders. The final flag is true only when actionPanel equals "tools".
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal class JournalExtrasItem(
    private val service: SupabaseApi,
    private val context: Context,
    private val auth: String,
    private val scope: CoroutineScope,
    private val loaded: MutableState<Boolean>,
    private val api: Api,
    private val diskKey: String,
    private val actionPanel: String?,
    private val sessions: MutableState<List<JsonObject>>,
    private val rows: MutableState<List<CatchItem>>,
    private val historyFish: MutableState<CatchItem?>,
    private val pickedSession: MutableState<JsonObject?>,
    private val add: MutableState<Boolean>,
    private val waters: MutableState<List<Lake>>,
    private val tripDetails: MutableState<List<JsonObject>>,
    private val status: MutableState<String>,
    private val photo: MutableState<CatchItem?>,
    private val visitEditor: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading sessions.value and rows.value here makes this item recompose when either
        // changes, while tripDetails goes in as the holder itself. The reload lambda is rebuilt
        // only when scope, loaded, api, auth, service, context or diskKey change.
        JournalExtras(
            service,
            context,
            auth,
            sessions.value,
            rows.value,
            tripDetails,
            remember {
                { it: JsonObject ->
                    historyFish.value = null
                    pickedSession.value = it
                    // add is raised last, after historyFish and pickedSession already hold their
                    // new values.
                    add.value = true
                }
            },
            remember<() -> Unit>(
                scope,
                loaded,
                api,
                auth,
                service,
                context,
                diskKey
            ) { ReloadJournalAction(scope, api, auth, loaded, service, rows, waters, sessions, tripDetails, status, context, diskKey) },
            remember { { it: CatchItem -> photo.value = it } },
            remember { { it: JsonObject -> visitEditor.value = it } },
            actionPanel == "tools"
        )
    }
}
