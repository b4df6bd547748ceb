// Stands for the Supabase project's API gateway: checks the apikey (auth and REST) and the bearer token, then hands
// the request to auth (/auth/v1), PostgREST (/rest/v1), the database functions (/rest/v1/rpc), storage
// (/storage/v1) or the edge functions (/functions/v1), one request at a time, all on one Project in memory.
package si.fenvania.stubs.supabase

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.io.File
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler
import si.fenvania.stubs.jsonReply

/** One request inside the project: who sent it ([user] is null for the anonymous key) and what it asks. */
class Call(val project: Project, val exchange: Exchange, val user: User?, val accessToken: String?) {
    val url get() = exchange.url
    val method get() = exchange.method
    val admin: Boolean get() = project.isAdmin(user)

    /** The JSON body; throws [JsonSyntaxException] on a body that is not JSON. */
    fun json(): JsonElement? = exchange.json()
    fun jsonObject(): JsonObject? = json()?.takeIf { it.isJsonObject }?.asJsonObject
}

class SupabaseStub(seed: File) : Handler {
    val project = Project(seed)
    private val auth = Auth(project)
    private val rest = Rest(project)
    private val storage = Storage(project)

    override fun handle(exchange: Exchange): MockResponse = synchronized(project) {
        val segments = exchange.url.pathSegments
        val service = segments.take(2).joinToString("/")
        if (service == "auth/v1" || service == "rest/v1") {
            val key = exchange.header("apikey")
                ?: return jsonReply(401, JsonObject().apply { addProperty("message", "No API key found in request") })
            if (key !in project.apiKeys) return jsonReply(401, JsonObject().apply { addProperty("message", "Invalid API key") })
        }
        val bearer = exchange.header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val token = bearer?.takeIf { it !in project.apiKeys }
        val user = token?.let { project.user(it) ?: return badToken(service, project.isExpired(it)) }
        val call = Call(project, exchange, user, token)
        try {
            when {
                service == "auth/v1" -> auth.handle(call)
                service == "rest/v1" && segments.getOrNull(2) == "rpc" -> Actions.rpc(call, segments.drop(3).joinToString("/"))
                service == "rest/v1" -> rest.handle(call, segments.drop(2).joinToString("/"))
                service == "storage/v1" -> storage.handle(call)
                service == "functions/v1" -> Actions.function(call, segments.drop(2).joinToString("/"))
                else -> jsonReply(404, JsonObject().apply { addProperty("message", "no Route matched with those values") })
            }
        } catch (e: JsonSyntaxException) {
            jsonReply(400, JsonObject().apply {
                addProperty("code", "PGRST102")
                addProperty("message", "Empty or invalid json")
            })
        }
    }

    /** A token the project did not issue, or one that expired or was signed out, as each service reports it. */
    private fun badToken(service: String, expired: Boolean): MockResponse = when (service) {
        "auth/v1" -> jsonReply(403, JsonObject().apply {
            addProperty("code", 403)
            addProperty("error_code", "bad_jwt")
            addProperty("msg", if (expired) "invalid JWT: token is expired" else "invalid JWT: unable to parse or verify signature")
        })
        "rest/v1" -> jsonReply(401, JsonObject().apply {
            addProperty("code", "PGRST301")
            add("details", null)
            add("hint", null)
            addProperty("message", if (expired) "JWT expired" else "JWT invalid")
        })
        "storage/v1" -> jsonReply(403, JsonObject().apply {
            addProperty("statusCode", "403")
            addProperty("error", "Unauthorized")
            addProperty("message", if (expired) "jwt expired" else "invalid signature")
        })
        else -> jsonReply(401, JsonObject().apply {
            addProperty("code", 401)
            addProperty("message", "Invalid JWT")
        })
    }
}
