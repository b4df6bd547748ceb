/*
 * Saves a catch once per auth and request id, letting concurrent callers with the same key wait on
 * one CompletableFuture. With a local context, the catch is first queued in a JournalOutbox and a
 * sync worker is scheduled, then the online save and link run. A retryable failure after queueing
 * returns a placeholder instead of throwing.
 */
package si.fenvania.app

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

internal suspend fun SupabaseApi.saveCatchBody(
    fields: Map<String, RequestBody>,
    auth: String,
    image: MultipartBody.Part
): Map<String, Int> {
    // A malformed client_request_id throws here, before any future is registered.
    val requestId = fields["client_request_id"]?.let { UUID.fromString(bodyText(it)).toString() }
        ?: UUID.randomUUID().toString()
    val key = "$auth|$requestId"
    val mine = CompletableFuture<Map<String, Int>>()
    // A save already running for the same request shares its result.
    catchSaves1224.putIfAbsent(key, mine)?.let { existing ->
        try { return existing.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }
    // Replaces any caller-supplied id with the normalized one.
    val fieldsWithId = fields + mapOf("client_request_id" to requestId.toRequestBody())
    var outbox: JournalOutbox? = null
    var queued = false
    return try {
        outbox = localContext?.let { JournalOutbox(it, identity(auth)) }
        outbox?.let { target ->
            val jpeg = Buffer().also(image.body::writeTo).readByteArray()
            target.enqueueCatch(requestId, fieldsWithId.mapValues { bodyText(it.value) }, jpeg)
            localContext?.let { runCatching { JournalSyncWorker.schedule(it) } }
            queued = true
        }
        val result = saveCatchOnce1224(auth, fieldsWithId, image)
        finishCatchLink(auth, fieldsWithId, result.getValue("id"))
        outbox?.remove(requestId)
        runCatching { outbox?.markSynced() }
        mine.complete(result)
        result
    } catch (failure: Throwable) {
        // Network errors and server-side failures leave the queued catch for the sync worker.
        val retryable = (failure is IOException && failure !is SupabaseApi.ApiFailure) ||
            (failure is SupabaseApi.ApiFailure && (failure.status == 0 || failure.status >= 500))
        // Status 503 or 0 yields id 0, queued 1; status 400 is rethrown.
        if (queued && retryable) mapOf("id" to 0, "queued" to 1)
            .also { mine.complete(it) }
        else { mine.completeExceptionally(failure); throw failure }
    } finally {
        // Removes the key only while it still maps to this future.
        catchSaves1224.remove(key, mine)
    }
}
