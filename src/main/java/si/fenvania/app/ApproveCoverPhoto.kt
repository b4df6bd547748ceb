/*
 * Approves a pending photo through the review_photo action, passing the caller's cover flag, then
 * drops its id from the reviewCover map and refreshes the admin screen's state holders through
 * v12AdminReload. Each step waits for the previous suspend call, so the reload sees the result of
 * the review.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonArray
import com.google.gson.JsonObject

suspend fun approveCoverPhoto(
    api: SupabaseApi,
    auth: String,
    p: JsonObject?,
    cover: Boolean,
    reviewCover: SnapshotStateMap<String, Boolean>,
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
    // The request carries approve true and the cover flag, and p!! throws before anything is sent
    // if p is null.
    api.v12(
        auth,
        "review_photo",
        mapOf(
            "id" to str(p!!, "id"),
            "approve" to true,
            "cover" to cover
        )
    )
    // Runs only after v12 returns normally, so a request that throws leaves the entry in
    // reviewCover and skips the reload.
    reviewCover.remove(str(p!!, "id"))
    v12AdminReload(
        api, auth, tab, search, offset,
        users, release, version, code, minCode,
        apkUrl, checksum, notes, releaseBaseline134,
        adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134
    )
}
