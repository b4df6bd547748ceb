// Stands for what the journal, media and backup functions of the project share (the files beside this one):
// reading the {action, payload} body, the caller's own rows, the fishing session of a water and day, and the
// errors they raise as PostgREST reports them (40001 a changed row, 22023 an invalid value, 23505 a duplicate).
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.jsonReply
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.User
import si.fenvania.stubs.supabase.asLongOrNull
import si.fenvania.stubs.supabase.pgError
import si.fenvania.stubs.supabase.text

/** An error the function raises; PostgREST answers with [status] and the SQLSTATE [code]. */
internal class Raised(val status: Int, val code: String, message: String) : RuntimeException(message)

internal fun changed(message: String): Nothing = throw Raised(500, "40001", message)
internal fun invalid(message: String): Nothing = throw Raised(400, "22023", message)
internal fun missing(message: String): Nothing = throw Raised(404, "P0002", message)
internal fun duplicate(message: String): Nothing = throw Raised(409, "23505", message)
internal fun refused(message: String): Nothing = throw Raised(403, "42501", message)

/** The columns of a trip's details (rd_trip_details) besides its session. */
internal val tripDetailFields = setOf("bait", "gear", "fishing_method", "wind", "water_temperature_c", "water_level", "started_at", "ended_at")

/** Where the app's days are counted (its fishingZone). */
internal val fishingZone: ZoneId = ZoneId.of("Europe/Ljubljana")

/** One call of a database function: the signed-in caller and the {action, payload} it sent. */
internal class Rpc(val call: Call) {
    val project: Project = call.project
    val user: User = call.user ?: throw Raised(401, "42501", "permission denied: sign in first")
    private val body = call.jsonObject() ?: JsonObject()
    val action: String = body.text("action").orEmpty()
    val payload: JsonObject = body.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    fun unknown(): Nothing = invalid("unknown action: $action")

    /** The caller's rows of [table] (its owner_id is the caller). */
    fun mine(table: String): List<JsonObject> = project.rows(table).filter { it.text("owner_id") == user.id }

    fun session(id: String?): JsonObject? = mine("rd_fishing_sessions").firstOrNull { id != null && it.text("id") == id }

    fun water(id: Long?): JsonObject? = project.rows("rd_waters").firstOrNull { id != null && it.get("id")?.asLongOrNull() == id }

    /** The caller's session on [lakeId] for [date], made when there is none yet. */
    fun sessionOn(lakeId: Long, date: LocalDate, period: String? = null): JsonObject {
        val water = water(lakeId) ?: invalid("water $lakeId does not exist")
        mine("rd_fishing_sessions").firstOrNull {
            it.get("lake_id")?.asLongOrNull() == lakeId && it.text("session_date") == date.toString() &&
                (period == null || it.text("period") == null || it.text("period") == period)
        }?.let { return it }
        return JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("owner_id", user.id)
            addProperty("lake_id", lakeId)
            addProperty("lake_name", water.text("name"))
            addProperty("session_date", date.toString())
            if (period != null) addProperty("period", period)
            addProperty("created_at", Project.now())
        }.also { project.rows("rd_fishing_sessions") += it }
    }

    /** The caller's trip details of [sessionId], made when there are none yet; the session must be the caller's. */
    fun details(sessionId: String?): JsonObject {
        session(sessionId) ?: missing("fishing session $sessionId not found")
        mine("rd_trip_details").firstOrNull { it.text("session_id") == sessionId }?.let { return it }
        return JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("owner_id", user.id)
            addProperty("session_id", sessionId)
            addProperty("created_at", Project.now())
        }.also { project.rows("rd_trip_details") += it }
    }
}

/** Runs [body] for one call; its result is the reply (JSON null for none), a [Raised] error PostgREST's error. */
internal fun rpc(call: Call, body: Rpc.() -> JsonElement?): MockResponse = try {
    jsonReply(200, Rpc(call).body() ?: JsonNull.INSTANCE)
} catch (e: Raised) {
    pgError(e.status, e.code, e.message.orEmpty())
}

/** Copies [names] that [from] holds (JSON null too) onto this row. */
internal fun JsonObject.copy(from: JsonObject, names: Collection<String>): JsonObject = apply {
    names.filter { from.has(it) }.forEach { add(it, from.get(it).deepCopy()) }
}

internal fun JsonObject.long(name: String): Long? =
    get(name)?.takeUnless { it.isJsonNull }?.let { it.asLongOrNull() ?: it.asString.toLongOrNull() }

/** An instant as the app sends it ("2024-06-01T05:00:00Z" or with an offset); 22023 for anything else. */
internal fun instant(value: String): Instant = runCatching { Instant.parse(value) }.getOrNull()
    ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull() ?: invalid("invalid time: $value")

/** The day of an instant or of a date ("2024-06-01") in the fishing zone; today without one. */
internal fun fishingDay(value: String?): LocalDate = when {
    value.isNullOrBlank() -> LocalDate.now(fishingZone)
    value.length == 10 -> runCatching { LocalDate.parse(value) }.getOrNull() ?: invalid("invalid date: $value")
    else -> instant(value).atZone(fishingZone).toLocalDate()
}

/** Runs one edge function for a signed-in caller: its reply, or {error} with the status of a [Raised]. */
internal fun edge(call: Call, body: (User) -> JsonElement): MockResponse = try {
    val user = call.user ?: throw Raised(401, "401", "sign in first")
    jsonReply(200, body(user))
} catch (e: Raised) {
    jsonReply(e.status, JsonObject().apply { addProperty("error", e.message) })
}
