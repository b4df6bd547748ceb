// Stands for what the project's database functions share: reading the {action, payload} body, the replies and
// errors that PostgREST gives for a function (raise exception, permission denied, no data), and the rows that
// only functions touch (rd_controls, rd_release, rd_ads, rd_user_controls …; they are not tables of Tables.kt, so
// /rest/v1 does not serve them).
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.jsonReply
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.User
import si.fenvania.stubs.supabase.pgError
import si.fenvania.stubs.supabase.text

/** A function's error: PostgREST turns it into the status and body of [reply]. */
internal class RpcError(val reply: MockResponse) : Exception()

/** Runs [body]; an [RpcError] thrown inside becomes its reply, anything else the JSON it returns. */
internal fun answer(body: () -> JsonElement?): MockResponse = try {
    jsonReply(200, body() ?: JsonNull.INSTANCE)
} catch (e: RpcError) {
    e.reply
}

/** raise exception '…' using errcode = '22023' (invalid parameter) and the like: 400. */
internal fun invalid(message: String): Nothing = throw RpcError(pgError(400, "22023", message))

/** no_data_found: 404. */
internal fun notFound(message: String): Nothing = throw RpcError(pgError(404, "P0002", message))

/** insufficient_privilege: 401 without a signed-in user, 403 with one. */
internal fun denied(call: Call): Nothing =
    throw RpcError(pgError(if (call.user == null) 401 else 403, "42501", "permission denied"))

internal fun Call.signedIn(): User = user ?: denied(this)

internal fun Call.requireAdmin() {
    if (!admin) denied(this)
}

/** The body of an {action, payload} function. */
internal fun Call.action(): String = jsonObject()?.text("action").orEmpty()

internal fun Call.payload(): JsonObject = jsonObject()?.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

internal fun unknownAction(action: String): Nothing = throw RpcError(pgError(400, "P0001", "unknown action: $action"))

/** A member as a boolean; JSON true or the text "true". */
internal fun JsonObject.bool(name: String): Boolean = text(name) == "true"

internal fun JsonObject.number(name: String): Double? = text(name)?.trim()?.toDoubleOrNull()

internal fun JsonObject.int(name: String, default: Int = 0): Int = number(name)?.toInt() ?: default

internal fun List<JsonElement>.toArray(): JsonArray = JsonArray().also { array -> forEach(array::add) }

internal fun JsonObject.copyOf(vararg names: String): JsonObject = JsonObject().also { copy ->
    names.forEach { copy.add(it, get(it)?.deepCopy() ?: JsonNull.INSTANCE) }
}

internal fun Project.row(table: String, column: String, value: String?): JsonObject? =
    if (value == null) null else rows(table).firstOrNull { it.text(column) == value }

/** The one row of app-wide switches; made with the defaults the app assumes when the seed has none. */
internal fun Project.controls(): JsonObject = rows("rd_controls").firstOrNull() ?: JsonObject().apply {
    addProperty("id", 1)
    addProperty("all_ads_disabled", false)
    addProperty("test_notice", true)
    addProperty("require_catch_confirmations", false)
}.also { rows("rd_controls") += it }

/** What an admin decided for one user (ads off, nickname on public catches); nothing decided reads as false. */
internal fun Project.userControls(userId: String): JsonObject = row("rd_user_controls", "user_id", userId)
    ?: JsonObject().apply { addProperty("user_id", userId) }.also { rows("rd_user_controls") += it }

internal val fishingZone: ZoneId = ZoneId.of("Europe/Ljubljana")

/** The local date and time (Europe/Ljubljana) of a stored timestamp; a plain date stays as it is. */
internal fun localDateTime(value: String?): Pair<String, String> {
    val text = value.orEmpty()
    return runCatching { OffsetDateTime.parse(text).atZoneSameInstant(fishingZone).toLocalDateTime() }
        .map { it.toLocalDate().toString() to it.toLocalTime().toString().take(5) }
        .getOrElse { text.take(10) to text.drop(11).take(5) }
}

internal fun today(): String = LocalDate.now(fishingZone).toString()
