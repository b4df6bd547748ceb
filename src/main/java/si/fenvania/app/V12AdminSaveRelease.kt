/*
 * Saves the release fields held in Compose state in one admin request, then records them as the
 * new baseline and shows a confirmation.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

internal suspend fun saveRelease(
    api: SupabaseApi,
    auth: String,
    version: MutableState<String>,
    code: MutableState<String>,
    minCode: MutableState<String>,
    apkUrl: MutableState<String>,
    checksum: MutableState<String>,
    notes: MutableState<String>,
    releaseBaseline134: MutableState<List<String>>,
    status: MutableState<String>
) {
    // The toInt calls run before the request is made, so blank or non-numeric code text throws
    // NumberFormatException and nothing is sent.
    api.v12(
        auth, "save_release", mapOf(
            "version_name" to version.value,
            "version_code" to code.value.toInt(),
            "minimum_code" to minCode.value.toInt(),
            "apk_url" to apkUrl.value,
            "sha256" to checksum.value,
            "notes" to notes.value
        )
    )

    releaseBaseline134.value =
        releaseSnapshot134(version, code, minCode, apkUrl, checksum, notes)

    status.value = "Podatki izdaje so shranjeni."
}
