/*
 * Sets whether ads are disabled for one user through an admin request, reloads the admin screen
 * state, and reports success. The user's id from u and the disabled flag go through api.v12, and
 * v12AdminReload then refills every state holder passed in. Status changes only after both suspend
 * calls return, so an exception from either leaves it unchanged.
 */
package si.fenvania.app

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal suspend fun setUserAds(
    api: SupabaseApi,
    auth: String,
    u: JsonObject,
    disabled: Boolean,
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
    api.v12(
        auth, "set_user_ads",
        mapOf("user_id" to str(u, "id"), "disabled" to disabled)
    )

    // Called after the write completes, so the reload is requested only once the change has been
    // sent.
    v12AdminReload(
        api, auth, tab, search, offset, users, release, version, code, minCode, apkUrl,
        checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel,
        adPhoto, adBaseline134
    )

    status.value = "Nastavitev oglasov je shranjena."
}
