/*
 * Signs a user up through the Supabase auth signup endpoint on the IO dispatcher, sending consent
 * metadata, and turns the response into a Token.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SupabaseApi.register(credentials: Credentials): Token = withContext(Dispatchers.IO) {
    // Throws IllegalArgumentException before any network call unless both consent flags are set.
    require(credentials.terms_accepted && credentials.privacy_acknowledged) { "Sprejmi pogoje in potrdi seznanitev s politiko zasebnosti." }
    // The consent flags are written as literal true because the require above has already checked
    // them; fixed document versions and hashes go with them.
    val data = mapOf(
        "rd_terms_accepted" to true,
        "rd_privacy_read" to true,
        "rd_terms_version" to "2026-10-21-draft.6",
        "rd_privacy_version" to "2026-10-21-draft.6",
        "rd_terms_sha256" to "c48763bf4c6edcf9165da2ae1b56d504501257f83c474065347c9f00b31b00e3",
        "rd_privacy_sha256" to "0c03ff7cdcdc612bfbd183cee5c0a39b1b4a84250a9b85a2afe136780db04bd0"
    )
    val body=call("/auth/v1/signup","POST",null,json(mapOf("email" to credentials.email,"password" to credentials.password,"data" to data)),mapOf("redirect_to" to "si.fenvania.app://auth/confirmed"))
    // The body is parsed here only to look for access_token; token() is given the raw string.
    val result=gson.fromJson(body, JsonObject::class.java)
    // A missing or JSON-null access_token means signup returned no session; the caller gets a null
    // token with requires_email_confirmation set.
    if(result.has("access_token")&&!result.get("access_token").isJsonNull) token(body) else Token(null, requires_email_confirmation=true)
}
