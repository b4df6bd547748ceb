/*
 * Signs a photo path in the fish-photos bucket for 300 seconds. The path must sit under the
 * caller's identity folder and contain no "..".
 */
package si.fenvania.app

import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

suspend fun SupabaseApi.photoUrlBody(path: String, auth: String): String {
    val uid = identity(auth)
    require(path.startsWith("$uid/") && !path.contains(".."))
    val data = gson.fromJson(call("/storage/v1/object/sign/fish-photos/$path", "POST", auth, json(mapOf("expiresIn" to 300))), JsonObject::class.java)
    val signed = data.get("signedURL").asString
    // A relative signed path is joined to base; an absolute URL is accepted only if its host is
    // base's host.
    if (signed.startsWith("/")) return base.trimEnd('/') + "/storage/v1$signed"
    require(signed.toHttpUrl().host == base.toHttpUrl().host)
    return signed
}
