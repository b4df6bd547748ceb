/*
 * Saves a fishing session: a null id creates it with a fresh UUID via POST, and a non-null id
 * patches that row. The change is first queued as a journal entry and a sync worker is scheduled.
 * On success the entry is removed; on failure it is kept along with the error message.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID

internal suspend fun SupabaseApi.saveFishingSessionBody(
    id: String?,
    values: Map<String, Any?>,
    auth: String,
    details: JsonObject?,
) {
    val sessionId = id ?: UUID.randomUUID().toString()
    // A new session gets its generated id in the payload, so the POST row, the journal entry and
    // trip_details all share one id.
    val payload = if (id == null) values + mapOf("id" to sessionId) else values
    val journal = localContext?.let { JournalOutbox(it, identity(auth)) }
    val offline =
        JsonObject().apply {
            addProperty("id", sessionId)
            addProperty("kind", "session")
            addProperty("session_id", sessionId)
            addProperty("new", id == null)
            addProperty("created_at", Instant.now().toString())
            add("values", gson.toJsonTree(payload))
            details?.let { add("after", it) }
        }
    // The entry is queued before the network call, and the catch block rewrites it with the error
    // message.
    journal?.put(offline)
    localContext?.let { context -> runCatching { si.fenvania.app.JournalSyncWorker.schedule(context) } }
    try {
        call(
            "/rest/v1/rd_fishing_sessions",
            if (id == null) "POST" else "PATCH",
            auth,
            json(payload),
            if (id == null) emptyMap() else mapOf("id" to "eq.$id"),
        )
        details?.let { trip ->
            journalUpdates(
                auth,
                "trip_details",
                mapOf(
                    "session_id" to sessionId,
                    "bait" to str(trip, "bait"),
                    "gear" to str(trip, "gear"),
                )
            )
        }
        journal?.remove(sessionId)
        runCatching { journal?.markSynced() }
    } catch (e: Exception) {
        offline.addProperty("error", e.message.orEmpty())
        journal?.put(offline)
        if (journal == null) throw e
        // 4xx responses reach the caller. Other failures are swallowed once a journal exists,
        // which leaves the entry queued.
        if ((e as? SupabaseApi.ApiFailure)?.status in 400..499) throw e
    }
}
