/*
 * Supplies OkHttp with a way to answer an authorization failure by retrying once with a bearer
 * token. It first resends with the stored access token if the failed request carried another one.
 * Otherwise it posts the stored refresh token to a refresh endpoint, stores the returned pair,
 * passes the new refresh token to onRotated, and resends. Returning null gives up, and the failed
 * response reaches the caller.
 */
package si.fenvania.app

import com.google.gson.Gson
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

class SessionAuthenticator(
    private val baseUrl: String,
    private val supabaseKey: String? = null,
) : Authenticator {
    /**
     * This client has no authenticator, so a failed refresh call cannot re-enter this method; with
     * redirects off, a 3xx reply is unsuccessful and ends in null.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).build()
    private val gson = Gson()

    /**
     * Written only under the lock, but volatile so readers on other threads see the latest value.
     */
    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    /**
     * Called on the refreshing thread while the lock is held, after both tokens are stored.
     */
    var onRotated: ((String) -> Unit)? = null

    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // A prior response means this request was already a retry or redirect, so stopping here
        // prevents endless loops.
        if (response.priorResponse != null) return null // allow only one retry
        val access = accessToken ?: return null
        // If another thread rotated the token while this request was in flight (sent "Bearer A",
        // now B), it retries with B and does not refresh again.
        if (response.request.header("Authorization") != "Bearer $access") {
            return response.request.newBuilder()
                .header("Authorization", "Bearer $access")
                .build()
        }
        val refresh = refreshToken ?: return null
        // A non-null supabaseKey selects the token endpoint and the apikey header; otherwise it
        // posts to /auth/refresh.
        val url = baseUrl.trimEnd('/') + if (supabaseKey != null) {
            "/auth/v1/token?grant_type=refresh_token"
        } else {
            "/auth/refresh"
        }
        val request = Request.Builder()
            .url(url)
            .apply { if (supabaseKey != null) header("apikey", supabaseKey) }
            .post(
                gson.toJson(mapOf("refresh_token" to refresh))
                    .toRequestBody("application/json".toMediaType())
            )
            .build()
        return try {
            client.newCall(request).execute().use { r ->
                if (r.isSuccessful) {
                    val token = gson.fromJson(r.body?.string(), Token::class.java)
                    // A blank or missing access token, or a missing refresh token, returns null
                    // and leaves the stored tokens unchanged.
                    val newAccess = token?.access_token
                        ?.takeIf { it.isNotBlank() }
                        ?: return null
                    val newRefresh = token.refresh_token ?: return null
                    accessToken = newAccess
                    refreshToken = newRefresh
                    onRotated?.invoke(newRefresh)
                    response.request.newBuilder()
                        .header("Authorization", "Bearer $newAccess")
                        .build()
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
