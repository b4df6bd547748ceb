// Stands for the project's table definitions and row-level security, as far as the app's requests show them:
// which tables exist, which column names a row's owner (set from the token on insert), who may read, add and
// change rows, how a new row gets its id and its column defaults, which columns must be unique, and which hold dates.
package si.fenvania.stubs.supabase

import com.google.gson.JsonObject

internal enum class Who { ANYONE, OWNER, OWNER_OR_ADMIN, PENDING_OWNER_OR_ADMIN, ADMIN }

internal enum class NewId { NONE, SERIAL, UUID }

internal class Table(
    val read: Who,
    val insert: Who = read,
    val change: Who = insert,
    val owner: String? = "owner_id",
    val id: NewId = NewId.NONE,
    /** The primary key; an insert that meets an existing key conflicts (409), or updates it as an upsert. */
    val key: List<String> = listOf("id"),
    val unique: List<List<String>> = emptyList(),
    /** Column defaults a new row takes when it does not name them. */
    val defaults: Map<String, Any> = emptyMap(),
    /** Columns of type date, which take only a day that exists, as YYYY-MM-DD. */
    val dates: List<String> = emptyList(),
) {
    fun allows(who: Who, row: JsonObject, user: User?, admin: Boolean): Boolean = when (who) {
        Who.ANYONE -> true
        Who.OWNER -> user != null && owner != null && row.text(owner) == user.id
        Who.OWNER_OR_ADMIN -> admin || user != null && owner != null && row.text(owner) == user.id
        Who.PENDING_OWNER_OR_ADMIN -> admin || row.text("status") == "pending" && allows(Who.OWNER, row, user, false)
        Who.ADMIN -> admin
    }
}

internal val tables: Map<String, Table> = mapOf(
    "rd_waters" to Table(Who.ANYONE, Who.ADMIN, owner = null, id = NewId.SERIAL, unique = listOf(listOf("catalog_url"))),
    "rd_admins" to Table(Who.OWNER, Who.ADMIN, owner = "user_id", key = listOf("user_id")),
    "rd_runtime_settings" to Table(Who.ANYONE, Who.ADMIN, owner = null),
    "rd_water_feature_controls" to Table(Who.ANYONE, Who.ADMIN, owner = null),
    "rd_water_facilities" to Table(Who.ANYONE, Who.ADMIN, owner = null, id = NewId.SERIAL),
    "rd_water_suggestions" to Table(Who.OWNER_OR_ADMIN, Who.OWNER, Who.PENDING_OWNER_OR_ADMIN, id = NewId.SERIAL, defaults = mapOf("status" to "pending")),
    "rd_issue_reports" to Table(Who.OWNER_OR_ADMIN, Who.OWNER, Who.ADMIN, id = NewId.SERIAL),
    "rd_favorites" to Table(Who.OWNER, key = listOf("owner_id", "lake_id")),
    "rd_catches" to Table(Who.OWNER, id = NewId.SERIAL, unique = listOf(listOf("owner_id", "client_request_id")), defaults = mapOf("revision134" to 0)),
    "rd_specimens" to Table(Who.OWNER, id = NewId.SERIAL),
    "rd_fishing_sessions" to Table(Who.OWNER, id = NewId.UUID, dates = listOf("session_date")),
    "rd_profiles" to Table(Who.OWNER, key = listOf("owner_id")),
    "rd_legal_acceptances" to Table(Who.OWNER, id = NewId.SERIAL, unique = listOf(listOf("owner_id", "terms_version", "privacy_version"))),
    "rd_trip_details" to Table(Who.OWNER, id = NewId.UUID),
    "rd_journal_notes" to Table(Who.OWNER, key = listOf("owner_id")),
    "rd_journal_plans134" to Table(Who.OWNER, id = NewId.UUID),
    "rd_journal_checklists134" to Table(Who.OWNER, key = listOf("owner_id")),
    "rd_water_notes134" to Table(Who.OWNER, key = listOf("owner_id", "catalog_key")),
    "rd_profile_sessions" to Table(Who.OWNER, id = NewId.UUID),
    "rd_profile_devices" to Table(Who.OWNER, id = NewId.UUID),
    "rd_reference_images134" to Table(Who.OWNER, id = NewId.SERIAL),
)
