/*
 * Reloads one section of an admin screen from the backend, picked by the current mode string, and
 * copies the response into separate Compose state holders. Small private helpers wrap each read
 * and write of a MutableState or MutableIntState. v12AdminReload fetches either a user list, a
 * release config or ad data. The release and ad branches write their fields first and then store a
 * snapshot list, built by releaseSnapshot134 or adSnapshot134, holding those freshly loaded values
 * in a fixed order.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Each helper only returns or sets the holder's value. Writes go through Compose state, so readers
 * of these holders see the new value on their next read.
 */
private fun readMode(s: MutableState<String>) = s.value

private fun readUsers(s: MutableState<JsonArray>) = s.value

private fun writeUsers(s: MutableState<JsonArray>, v: JsonArray) { s.value = v }

private fun readAdJson(s: MutableState<JsonObject>) = s.value

private fun writeAdJson(s: MutableState<JsonObject>, v: JsonObject) { s.value = v }

private fun readStatus(s: MutableState<String>) = s.value

private fun readBusy(s: MutableState<Boolean>) = s.value

private fun writeBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readSearch(s: MutableState<String>) = s.value

private fun readOffset(s: MutableIntState) = s.intValue

private fun readDialogOpen(s: MutableState<Boolean>) = s.value

private fun writeDialogOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readAdId(s: MutableState<String>) = s.value

private fun writeAdId(s: MutableState<String>, v: String) { s.value = v }

private fun readMenuExpanded(s: MutableState<Boolean>) = s.value

private fun writeMenuExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readLakeFilter(s: MutableState<String>) = s.value

private fun readLakes(s: MutableState<List<Lake>>) = s.value

private fun readItems(s: MutableState<JsonArray>) = s.value

private fun readAdPhotoUri(s: MutableState<Uri?>) = s.value

private fun writeAdPhotoUri(s: MutableState<Uri?>, v: Uri?) { s.value = v }

private fun readAdPhotoPath(s: MutableState<String>) = s.value

private fun writeAdPhotoPath(s: MutableState<String>, v: String) { s.value = v }

private fun readAdEnabled(s: MutableState<Boolean>) = s.value

private fun writeAdEnabled(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readAdTargetUrl(s: MutableState<String>) = s.value

private fun writeAdTargetUrl(s: MutableState<String>, v: String) { s.value = v }

private fun readAdLabel(s: MutableState<String>) = s.value

private fun writeAdLabel(s: MutableState<String>, v: String) { s.value = v }

private fun readRelease(s: MutableState<JsonObject>) = s.value

private fun writeRelease(s: MutableState<JsonObject>, v: JsonObject) { s.value = v }

private fun readVersionName(s: MutableState<String>) = s.value

private fun writeVersionName(s: MutableState<String>, v: String) { s.value = v }

private fun readVersionCode(s: MutableState<String>) = s.value

private fun writeVersionCode(s: MutableState<String>, v: String) { s.value = v }

private fun readMinimumCode(s: MutableState<String>) = s.value

private fun writeMinimumCode(s: MutableState<String>, v: String) { s.value = v }

private fun readApkUrl(s: MutableState<String>) = s.value

private fun writeApkUrl(s: MutableState<String>, v: String) { s.value = v }

private fun readSha256(s: MutableState<String>) = s.value

private fun writeSha256(s: MutableState<String>, v: String) { s.value = v }

private fun readNotes(s: MutableState<String>) = s.value

private fun writeNotes(s: MutableState<String>, v: String) { s.value = v }

private fun readAdSnapshot(s: MutableState<List<String>>) = s.value

private fun writeAdSnapshot(s: MutableState<List<String>>, v: List<String>) { s.value = v }

private fun readReleaseSnapshot(s: MutableState<List<String>>) = s.value

private fun writeReleaseSnapshot(s: MutableState<List<String>>, v: List<String>) { s.value = v }

/**
 * Builds a six-element list in a fixed order: id, photo path, enabled, target URL, label, photo
 * Uri. Enabled becomes "true" or "false", and a null Uri becomes the empty string. For example,
 * enabled with no picked photo gives [id, path, "true", url, label, ""].
 */
internal fun adSnapshot134(
    adId: MutableState<String>,
    adPhotoPath: MutableState<String>,
    adEnabled: MutableState<Boolean>,
    adTargetUrl: MutableState<String>,
    adLabel: MutableState<String>,
    adPhotoUri: MutableState<Uri?>,
): List<String> = listOf(
    readAdId(adId),
    readAdPhotoPath(adPhotoPath),
    readAdEnabled(adEnabled).toString(),
    readAdTargetUrl(adTargetUrl),
    readAdLabel(adLabel),
    readAdPhotoUri(adPhotoUri)?.toString().orEmpty(),
)

/**
 * Returns the six release fields unchanged as a list, in this order: version name, version code,
 * minimum code, APK URL, SHA-256, notes.
 */
internal fun releaseSnapshot134(
    versionName: MutableState<String>,
    versionCode: MutableState<String>,
    minimumCode: MutableState<String>,
    apkUrl: MutableState<String>,
    sha256: MutableState<String>,
    notes: MutableState<String>,
): List<String> = listOf(
    readVersionName(versionName),
    readVersionCode(versionCode),
    readMinimumCode(minimumCode),
    readApkUrl(apkUrl),
    readSha256(sha256),
    readNotes(notes),
)

/**
 * Runs block only when busy is false. It never sets busy itself, so the caller must mark and clear
 * the busy state around any work.
 */
private fun runIfIdle(block: () -> Unit, busy: MutableState<Boolean>) {
    if (readBusy(busy)) return
    block()
}

/**
 * Must be called from a coroutine because api.v12 is awaited. Any exception from the call
 * propagates to the caller. Exactly one branch runs, and it updates only the state for its own
 * section.
 */
internal suspend fun v12AdminReload(
    api: SupabaseApi,
    token: String,
    mode: MutableState<String>,
    search: MutableState<String>,
    offset: androidx.compose.runtime.MutableIntState,
    users: MutableState<JsonArray>,
    release: MutableState<JsonObject>,
    versionName: MutableState<String>,
    versionCode: MutableState<String>,
    minimumCode: MutableState<String>,
    apkUrl: MutableState<String>,
    sha256: MutableState<String>,
    notes: MutableState<String>,
    releaseSnapshot: MutableState<List<String>>,
    adJson: MutableState<JsonObject>,
    adId: MutableState<String>,
    adPhotoPath: MutableState<String>,
    adEnabled: MutableState<Boolean>,
    adTargetUrl: MutableState<String>,
    adLabel: MutableState<String>,
    adPhotoUri: MutableState<Uri?>,
    adSnapshot: MutableState<List<String>>,
) {
    // The match is exact: "Uporabniki" loads users and "Izdaja" loads the release. Any other
    // string, including an empty one, falls through to the ad branch.
    when (readMode(mode)) {
        "Uporabniki" -> writeUsers(users, api.v12(token, "users", mapOf("search" to readSearch(search), "offset" to readOffset(offset))).asJsonArray)
        "Izdaja" -> {
            val config = api.v12(token, "config").asJsonObject
            // The release object is stored first, and each field below reads it back from that
            // state. The holder must therefore be written before the six field writes.
            writeRelease(release, config.getAsJsonObject("release"))
            writeVersionName(versionName, str(readRelease(release), "version_name"))
            writeVersionCode(versionCode, str(readRelease(release), "version_code"))
            writeMinimumCode(minimumCode, str(readRelease(release), "minimum_code"))
            writeApkUrl(apkUrl, str(readRelease(release), "apk_url"))
            writeSha256(sha256, str(readRelease(release), "sha256"))
            writeNotes(notes, str(readRelease(release), "notes"))
            // The snapshot is taken after all six writes. Moving it earlier would record the
            // previous values instead of the ones just loaded.
            writeReleaseSnapshot(releaseSnapshot, releaseSnapshot134(versionName, versionCode, minimumCode, apkUrl, sha256, notes))
        }
        else -> {
            writeAdJson(adJson, api.v12(token, "admin_data").asJsonObject)
            // Only the first row of "ads" is used. When there are no rows, an empty JsonObject
            // stands in, so every field gets whatever str and flag yield for a missing key.
            val ad = rows(readAdJson(adJson), "ads").firstOrNull()?.asJsonObject ?: JsonObject()
            writeAdId(adId, str(ad, "id"))
            writeAdPhotoPath(adPhotoPath, str(ad, "photo_path"))
            writeAdEnabled(adEnabled, flag(ad, "enabled"))
            writeAdTargetUrl(adTargetUrl, str(ad, "target_url"))
            writeAdLabel(adLabel, str(ad, "label"))
            // Clearing the Uri drops any photo chosen before the reload, and the snapshot records
            // it as the empty string.
            writeAdPhotoUri(adPhotoUri, null)
            // This snapshot is built from the holders after the writes above, so it matches the
            // values just loaded.
            writeAdSnapshot(adSnapshot, adSnapshot134(adId, adPhotoPath, adEnabled, adTargetUrl, adLabel, adPhotoUri))
        }
    }
}
