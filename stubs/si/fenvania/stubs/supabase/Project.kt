// Stands for the state of the Supabase project: its API keys, users and their sign-in sessions, the rows of its
// tables, the objects in its storage buckets and the mails it would send. Held in memory, loaded from the seed file.
package si.fenvania.stubs.supabase

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

class User(
    val id: String,
    var email: String,
    var password: String,
    var confirmedAt: String?,
    val metadata: JsonObject,
    val createdAt: String,
)

/** One sign-in: a refresh token that rotates, and the access tokens issued under it. */
class Session(val user: User)

class AccessToken(val session: Session, val expiresAt: Long)

class StoredObject(val bytes: ByteArray, val contentType: String, val owner: String?, val createdAt: String)

class SignedUrl(val bucket: String, val path: String, val expiresAt: Long)

class Project(private val seed: File) {
    val apiKeys = mutableSetOf<String>()
    var autoconfirm = true
    var accessTokenSeconds = 3600L
    val users = mutableListOf<User>()
    val accessTokens = mutableMapOf<String, AccessToken>()
    val refreshTokens = mutableMapOf<String, Session>()
    val spentRefreshTokens = mutableSetOf<String>()
    val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val serials = mutableMapOf<String, Long>()
    val buckets = mutableSetOf<String>()
    /** By "bucket/path". */
    val objects = mutableMapOf<String, StoredObject>()
    val signedUrls = mutableMapOf<String, SignedUrl>()
    /** What the project would have mailed: {to, type, redirect_to, sent_at}. */
    val mails = mutableListOf<JsonObject>()

    init {
        load()
    }

    /** Forgets everything and loads the seed file again (an empty project when there is none). */
    @Synchronized
    fun load() {
        listOf(apiKeys, users, spentRefreshTokens, buckets, mails).forEach { it.clear() }
        listOf(accessTokens, refreshTokens, tables, serials, objects, signedUrls).forEach { it.clear() }
        if (!seed.isFile) return
        val data = JsonParser.parseString(seed.readText()).asJsonObject
        data.getAsJsonArray("api_keys")?.forEach { apiKeys += it.asString }
        data.getAsJsonObject("auth")?.let { auth ->
            auth.get("autoconfirm")?.let { autoconfirm = it.asBoolean }
            auth.get("access_token_seconds")?.let { accessTokenSeconds = it.asLong }
        }
        data.getAsJsonArray("users")?.forEach {
            val user = it.asJsonObject
            users += User(
                user.text("id")!!, user.text("email")!!, user.text("password")!!, now(),
                user.getAsJsonObject("user_metadata")?.deepCopy() ?: JsonObject(), now(),
            )
        }
        data.getAsJsonArray("buckets")?.forEach { buckets += it.asString }
        data.getAsJsonObject("tables")?.entrySet()?.forEach { (name, list) ->
            list.asJsonArray.forEach { rows(name) += it.asJsonObject.deepCopy() }
        }
    }

    fun rows(table: String): MutableList<JsonObject> = tables.getOrPut(table) { mutableListOf() }

    /** The next value of the table's id sequence; like a sequence it never hands out a number twice. */
    fun nextId(table: String): Long {
        val next = (serials[table] ?: rows(table).maxOfOrNull { it.get("id")?.asLongOrNull() ?: 0L } ?: 0L) + 1
        serials[table] = next
        return next
    }

    fun isAdmin(user: User?): Boolean = user != null && rows("rd_admins").any { it.text("user_id") == user.id }

    /** The user behind a live access token, or null for an unknown, revoked or expired one. */
    fun user(accessToken: String): User? =
        accessTokens[accessToken]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.session?.user

    fun isExpired(accessToken: String): Boolean = accessTokens[accessToken]?.let { it.expiresAt <= System.currentTimeMillis() } == true

    fun sessionOf(accessToken: String): Session? = accessTokens[accessToken]?.session

    /** Issues a fresh access token and a fresh refresh token for [session], the way a sign-in or a refresh does. */
    fun issue(session: Session): JsonObject {
        val access = randomToken()
        val refresh = randomToken()
        val expiresAt = System.currentTimeMillis() + accessTokenSeconds * 1000
        accessTokens[access] = AccessToken(session, expiresAt)
        refreshTokens[refresh] = session
        return JsonObject().apply {
            addProperty("access_token", access)
            addProperty("token_type", "bearer")
            addProperty("expires_in", accessTokenSeconds)
            addProperty("expires_at", expiresAt / 1000)
            addProperty("refresh_token", refresh)
            add("user", userJson(session.user))
        }
    }

    fun endSession(session: Session) {
        accessTokens.values.removeIf { it.session == session }
        refreshTokens.values.removeIf { it == session }
    }

    fun userJson(user: User): JsonObject = JsonObject().apply {
        addProperty("id", user.id)
        addProperty("aud", "authenticated")
        addProperty("role", "authenticated")
        addProperty("email", user.email)
        addProperty("email_confirmed_at", user.confirmedAt)
        addProperty("phone", "")
        add("app_metadata", JsonObject().apply {
            addProperty("provider", "email")
            add("providers", JsonArray().apply { add("email") })
        })
        add("user_metadata", user.metadata.deepCopy())
        addProperty("created_at", user.createdAt)
        addProperty("updated_at", user.createdAt)
    }

    fun mail(to: String, type: String, redirectTo: String?) {
        mails += JsonObject().apply {
            addProperty("to", to)
            addProperty("type", type)
            addProperty("redirect_to", redirectTo)
            addProperty("sent_at", now())
        }
    }

    companion object {
        private val random = SecureRandom()

        fun randomToken(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        fun now(): String = Instant.now().toString()
    }
}

/** A member as text; null when it is absent or JSON null. */
internal fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.let {
    if (it.isJsonPrimitive) it.asString else it.toString()
}

internal fun JsonElement.asLongOrNull(): Long? =
    takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asNumber?.toLong()
