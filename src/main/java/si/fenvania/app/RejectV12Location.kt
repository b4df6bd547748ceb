/*
 * Rejects a pending location using the same review_location action as the approve path, but with
 * approve set to false, and then reloads the admin state through v12AdminReload. The order of the
 * calls lets the reload read data written after the review request has finished.
 */
package si.fenvania.app

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal suspend fun rejectV12Location(
    api: SupabaseApi, auth: String, p: JsonObject,
    tab: MutableState<String>, search: MutableState<String>, offset: MutableIntState, users: MutableState<JsonArray>,
    release: MutableState<JsonObject>, version: MutableState<String>, code: MutableState<String>, minCode: MutableState<String>,
    apkUrl: MutableState<String>, checksum: MutableState<String>, notes: MutableState<String>, releaseBaseline134: MutableState<List<String>>,
    adminData: MutableState<JsonObject>, adId: MutableState<String>, adPath: MutableState<String>, adEnabled: MutableState<Boolean>,
    adUrl: MutableState<String>, adLabel: MutableState<String>, adPhoto: MutableState<Uri?>, adBaseline134: MutableState<List<String>>
) {
    // Only the approve flag differs from the approve path; an exception thrown here skips the
    // reload on the next line.
    api.v12(auth, "review_location", mapOf("id" to str(p, "id"), "approve" to false))
    v12AdminReload(api, auth, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134)
}
