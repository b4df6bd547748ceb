/*
 * Rejects a pending photo by sending the review_photo action with approve false, then refreshes
 * the admin state holders through v12AdminReload. Unlike approveCoverPhoto, it sends no cover flag
 * and leaves any review-cover map untouched.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject

suspend fun rejectPhoto(
    api: SupabaseApi,
    auth: String,
    p: JsonObject?,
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
    adBaseline134: MutableState<List<String>>
) {
    // A null p makes p!! throw before the request, and an exception from v12 propagates out, so
    // the reload below is skipped.
    api.v12(
        auth,
        "review_photo",
        mapOf("id" to str(p!!, "id"), "approve" to false)
    )
    // Arguments are positional, so they must follow v12AdminReload's parameter order, the same
    // order used in approveCoverPhoto.
    v12AdminReload(
        api, auth, tab, search, offset,
        users, release, version, code, minCode,
        apkUrl, checksum, notes, releaseBaseline134,
        adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134
    )
}
