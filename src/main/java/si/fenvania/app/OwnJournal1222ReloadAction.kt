/*
 * Suspends until ownJournal1222Reload returns, passing every argument through unchanged and in the
 * same order; any loading flag, list or status updates come from that call, not from this one.
 */
package si.fenvania.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

suspend fun ownJournal1222ReloadAction(
    api: Api,
    auth: String,
    loaded134: MutableState<Boolean>,
    sb: SupabaseApi,
    catches: MutableState<List<CatchItem>>,
    savedSpots: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    ctx: Context,
    cacheKey: String
) {
    ownJournal1222Reload(api, auth, loaded134, sb, catches, savedSpots, sessions, tripDetails, status, ctx, cacheKey)
}
