/*
 * Gets a 300-second signed URL for a photo in one of three buckets and returns it as an absolute
 * HTTPS URL on base's host.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

internal suspend fun SupabaseApi.sharedPhotoUrlBody(
    bucket: String,
    path: String,
    auth: String?,
): String {
    require(bucket in listOf("rd-media", "fish-photos", "rd-reports") && path.matches(Regex("[a-f0-9-]{36}/[a-f0-9-]{36}\\.jpg")))
    val signed = call(
        "/storage/v1/object/sign/$bucket/$path",
        "POST",
        auth,
        json(mapOf("expiresIn" to 300)),
    )
    val relative = gson.fromJson(signed, JsonObject::class.java).get("signedURL").asString
    // A signedURL of /object/sign/... becomes base + /storage/v1/object/sign/...; absolute values
    // are kept as they are.
    val absolute = if (relative.startsWith("/")) base.trimEnd('/') + "/storage/v1$relative" else relative
    // Any URL on another host or without HTTPS is rejected.
    require(absolute.toHttpUrl().host == base.toHttpUrl().host && absolute.toHttpUrl().isHttps) {
        "Neveljaven naslov fotografije"
    }
    return absolute
}
