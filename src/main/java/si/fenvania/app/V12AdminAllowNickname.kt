/*
 * Turns nickname posting on or off for one user through an admin request, then refreshes the admin
 * screen state and reports success. The user's id is read from u with str and sent with the
 * enabled flag through api.v1221, and v12AdminReload then refills every state holder passed in.
 * The status text is set last, so if either suspend call throws, the exception propagates and
 * status keeps its old text.
 */
package si.fenvania.app

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal suspend fun allowNickname(
    api: SupabaseApi,
    auth: String,
    u: JsonObject,
    enabled: Boolean,
    tab: MutableState<String>,
    search: MutableState<String>,
    offset: MutableIntState,
    users: MutableState<JsonArray>,
    release: MutableState<JsonObject>,
    version: MutableState<String>,
    code: MutableState<String>,
    minCode: MutableState<String>,
    apkUrl: MutableState<String>,
    checksum: MutableState<String>,
    notes: MutableState<String>,
    releaseBaseline134: MutableState<List<String>>,
    adminData: MutableState<JsonObject>,
    adId: MutableState<String>,
    adPath: MutableState<String>,
    adEnabled: MutableState<Boolean>,
    adUrl: MutableState<String>,
    adLabel: MutableState<String>,
    adPhoto: MutableState<Uri?>,
    adBaseline134: MutableState<List<String>>,
    status: MutableState<String>
) {
    api.v1221(
        auth,
        "allow_nickname",
        mapOf("user_id" to str(u, "id"), "enabled" to enabled)
    )

    // Runs only after the request returns, so the reload starts after the change has been sent.
    v12AdminReload(
        api, auth, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum,
        notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto,
        adBaseline134
    )

    status.value = "Dovoljenje za objave z vzdevkom je shranjeno."
}
