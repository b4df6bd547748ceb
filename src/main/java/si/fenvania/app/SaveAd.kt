/*
 * Saves the ad being edited. If a new photo was picked, it is read and compressed on the IO
 * dispatcher, then uploaded, and the returned path replaces adPath before the "save_ad" call sends
 * it. After the save it clears the picked photo, reloads all admin state and sets the status text.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAd(
    service: SupabaseApi,
    auth: String,
    adPhoto: MutableState<Uri?>,
    context: Context,
    adPath: MutableState<String>,
    adId: MutableState<String>,
    adEnabled: MutableState<Boolean>,
    adUrl: MutableState<String>,
    adLabel: MutableState<String>,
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
    adBaseline134: MutableState<List<String>>,
    status: MutableState<String>,
) {
    if (adPhoto.value != null) {
        val raw = withContext(Dispatchers.IO) {
            // readLimited gets a limit of 25 * 1024 * 1024 = 26,214,400 bytes. A null stream
            // raises an IllegalStateException through error(), which aborts before anything is
            // uploaded or saved.
            context.contentResolver.openInputStream(adPhoto.value!!)?.use { it.readLimited(25 * 1024 * 1024) }
                ?: error("Izberi sliko")
        }
        val bytes = withContext(Dispatchers.IO) { PhotoCodec.compress(raw) }
        adPath.value = service.uploadMedia(auth, bytes)
    }
    service.v12(auth, "save_ad", mapOf("id" to adId.value, "enabled" to adEnabled.value, "photo_path" to adPath.value, "target_url" to adUrl.value, "label" to adLabel.value))
    // Reached only when the upload and save did not throw, so a failed attempt keeps the photo
    // selected.
    adPhoto.value = null
    // Arguments are passed by position, so keep them in this order.
    reloadAdminData(service, auth, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134)
    status.value = "Oglas je shranjen."
}
