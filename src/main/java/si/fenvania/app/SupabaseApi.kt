/*
 * Implements the app's Api against a Supabase backend, with the journal outbox, gallery uploads,
 * consent, runtime settings and backup export and restore built on top. Public suspend methods
 * move to Dispatchers.IO and send their requests through call(). There, identical concurrent
 * read-like requests share one round trip, and networkCall1224 adds the apikey header and maps
 * failures to ApiFailure. token() puts fresh tokens into the SessionAuthenticator, whose token the
 * client's interceptor writes into Authorization headers, and it clears the cached account id in
 * owner. Methods that use local files or preferences need configureLocal first; without it they
 * return empty defaults or throw.
 */
package si.fenvania.app

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import si.fenvania.app.register as registerWithConsent

/**
 * The base URL may end with a slash, since networkCall1224 trims it before appending a path;
 * publishableKey is sent as the apikey header on every backend request.
 */
class SupabaseApi(
    internal val base: String = BuildConfig.SUPABASE_URL,
    private val publishableKey: String = BuildConfig.SUPABASE_PUBLISHABLE_KEY,
    internal val weatherEndpoint: String = "https://api.open-meteo.com/v1/forecast"
) : Api {
    /**
     * status holds the HTTP code. It is 0 when the connection itself failed or a session could not
     * be prepared, and 409 when a backup or media conflict code is remapped. saveGallery134 and
     * saveWaterNote134 queue for retry only on 0 or on 500 and up.
     */
    class ApiFailure(val status: Int, message: String) : IOException(message)

    /**
     * Null until configureLocal runs; the outbox, gallery and cached-waters methods then fall back
     * to empty results or throw a storage error.
     */
    internal var localContext: Context? = null
    /**
     * Cached account id in canonical UUID form. It is filled by configureOffline or by the first
     * identity() lookup, and reset by token(), so the next identity() call asks the server again.
     */
    private var owner: String? = null
    internal var storageReady: Boolean = false
    /**
     * With DROP_OLDEST and 16 extra slots, emitting never suspends: when collectors fall behind,
     * the oldest buffered progress events are discarded and the newest are kept.
     */
    internal val photoUploads134 = MutableSharedFlow<PhotoUploadProgress134>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    internal val gson = Gson()
    internal val jsonType = "application/json".toMediaType()
    /**
     * One instance serves both as the client's authenticator and as the token source read by the
     * interceptor, so tokens stored by token() take effect on the next request.
     */
    private val session = SessionAuthenticator(base, publishableKey)
    /**
     * Backend client: 15 s to connect, 60 s per read and no overall call limit; OkHttp consults
     * the authenticator when a response comes back 401.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .authenticator(session)
        .addInterceptor { chain ->
            val request = chain.request()
            // Read once per request. When no session token is held yet, the header the caller
            // passed is sent unchanged, and requests without any Authorization header stay
            // anonymous.
            val accessToken = session.accessToken
            // Requests that carry an Authorization header get the current session token.
            chain.proceed(
                if (request.header("Authorization") != null && accessToken != null)
                    request.newBuilder().header("Authorization", "Bearer $accessToken").build()
                else request
            )
        }
        .build()
    /**
     * Client used by externalJson for outside URLs, with tight limits (5 s connect, 8 s read, 12 s
     * for the whole call). It has neither the authenticator nor the interceptor, so no backend
     * token is attached.
     */
    private val external = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(8L, TimeUnit.SECONDS)
        .callTimeout(12L, TimeUnit.SECONDS)
        .build()
    /**
     * Guards syncPending so that only one outbox sync runs at a time within this object.
     */
    internal val syncing = AtomicBoolean(false)
    /**
     * In-flight shared requests by key; call() adds an entry before sending and removes it once
     * the response or failure is known, so the map only holds running work.
     */
    private val readJobs1224 = ConcurrentHashMap<String, CompletableFuture<String>>()
    /**
     * Capability answers keyed by the exact auth string and kept for this object's lifetime, so a
     * new token means a fresh check. A 404 from the backend is remembered as false; other failures
     * are not cached.
     */
    private val catchCapabilities134 = ConcurrentHashMap<String, Boolean>()
    /**
     * Same pattern as catchCapabilities134, for the trip_edit flag of the trip-edit RPC.
     */
    private val tripEditCapabilities134 = ConcurrentHashMap<String, Boolean>()
    /**
     * Species replies keyed by catalog URL; the second argument, 86_400_000, is the number of
     * milliseconds in 24 hours.
     */
    private val species1221 = ExpiringCache<String, JsonObject>(250, 86_400_000L)
    internal val catchSaves1224 = ConcurrentHashMap<String, CompletableFuture<Map<String, Int>>>()

    /**
     * UUID.fromString rejects a malformed id with IllegalArgumentException, and toString gives the
     * lowercase canonical form, so identity() later returns this value without a network call.
     */
    fun configureOffline(ownerId: String) {
        owner = UUID.fromString(ownerId).toString()
    }

    /**
     * The application context is kept rather than the given one, so the stored reference does not
     * tie this object to a single screen.
     */
    fun configureLocal(context: Context) {
        localContext = context.applicationContext
    }

    /**
     * Each of these outbox helpers builds a JournalOutbox for the current account, which may cost
     * an /auth/v1/user request when owner is empty. Without a local context they return 0, null or
     * an empty list.
     */
    suspend fun takeRecordNotices134(auth: String?): Int = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).takeRecordNotices() } ?: 0
    }

    suspend fun lastJournalSync(auth: String?): String? = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).lastSynced() }
    }

    suspend fun pendingEntries(auth: String?): List<JsonObject> = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).rows() } ?: emptyList()
    }

    /**
     * A call made while another sync is running returns at once instead of waiting. The finally
     * block clears the flag even when the sync throws, so a failed run does not block later ones.
     */
    suspend fun syncPending(auth: String?) {
        withContext(Dispatchers.IO) {
            val context = localContext ?: return@withContext
            if (!syncing.compareAndSet(false, true)) return@withContext
            try {
                JournalOutbox(context, identity(auth)).sync(this@SupabaseApi, auth)
            } finally {
                syncing.set(false)
            }
        }
    }

    /**
     * The action is added after the payload, and Kotlin's map plus keeps the right-hand value, so
     * a payload entry named action is overridden.
     */
    suspend fun waterSources134(auth: String?, action: String, payload: Map<String, String>): JsonObject =
        withContext(Dispatchers.IO) {
            gson.fromJson(
                call("/functions/v1/water-sources134", "POST", auth, json(payload + mapOf("action" to action))),
                JsonObject::class.java
            )
        }

    /**
     * Entry point for every backend request. GET requests and POSTs classed as read-like below are
     * coalesced: concurrent callers with the same key wait for one network call and receive its
     * text or its exception. Everything else goes straight to networkCall1224.
     */
    internal fun call(
        path: String,
        method: String = "GET",
        auth: String? = null,
        body: RequestBody? = null,
        query: Map<String, String> = emptyMap(),
        representation: Boolean = false
    ): String {
        // The body text is needed only for POSTs to these RPC, function and signed-storage paths,
        // where it becomes part of the sharing key and supplies the action name.
        val payload = if (method == "POST" && (path.startsWith("/rest/v1/rpc/rd_v12") ||
                path == "/rest/v1/rpc/rd_catch134" ||
                path == "/rest/v1/rpc/rd_trip_edit134" ||
                path in listOf("/functions/v1/arso-fishing-times-1224", "/functions/v1/water-species") ||
                path.startsWith("/storage/v1/object/sign/")) && body != null
        ) bodyText(body) else null
        // Null when there is no payload; an empty string when the body cannot be read as a JSON
        // object.
        val action = payload?.let {
            runCatching { gson.fromJson(it, JsonObject::class.java).str("action") }.getOrDefault("")
        }
        // Only read-like requests are shared between identical concurrent callers.
        val shared = payload != null && (path.startsWith("/storage/v1/object/sign/") ||
                path.startsWith("/functions/v1/") ||
                (path == "/rest/v1/rpc/rd_trip_edit134" && action == "read") ||
                action in listOf(
                    "config", "locations", "water", "my_public", "controls", "latest", "public",
                    "shared", "share_preview", "loyalty", "contributors", "admin_catches"
                ))
        // Evaluates as (not GET and not shared) or (128 or more shares in flight). Writes go
        // direct, and once 128 keys are running even reads skip sharing rather than grow the map
        // further.
        if (method != "GET" && !shared || readJobs1224.size >= 128) {
            return networkCall1224(path, method, auth, body, query, representation)
        }
        // Query entries are sorted so their order does not matter. For example, an anonymous GET
        // of /rest/v1/rd_waters with select=id and order=name gets the key
        // public|/rest/v1/rd_waters|{order=name, select=id}| followed by an empty payload part.
        val key = "${auth ?: "public"}|$path|${query.toSortedMap()}|${payload ?: ""}"
        val job = CompletableFuture<String>()
        // If another caller already owns this key, this thread blocks on that caller's future;
        // ExecutionException is unwrapped so the waiter sees the same ApiFailure the owner got.
        readJobs1224.putIfAbsent(key, job)?.let { running ->
            try {
                return running.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
        // From here this call owns the key and completes its future for any waiters, on success or
        // failure.
        try {
            val text = networkCall1224(path, method, auth, body, query, representation)
            job.complete(text)
            return text
        } catch (e: Throwable) {
            job.completeExceptionally(e)
            throw e
        } finally {
            // Removal happens on failure too, so the next identical request starts a fresh call
            // instead of reusing a failed result.
            readJobs1224.remove(key, job)
        }
    }

    // Sends a request to the Supabase REST endpoint and turns failed responses into user-facing messages.
    private fun networkCall1224(
        path: String,
        method: String,
        auth: String?,
        body: RequestBody?,
        query: Map<String, String>,
        representation: Boolean,
    ): String = try {
        // Query values go through addQueryParameter, which percent-encodes them, so PostgREST
        // filters such as eq.5 or not.is.null are passed as plain strings.
        val url = (base.trimEnd('/') + path).toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        // Authorization is set only when auth is given; the interceptor then replaces its value
        // with the session token if one is held. representation asks for the affected rows in the
        // reply, which callers use to count changes.
        val request = Request.Builder().url(url).header("apikey", publishableKey).method(method, body).apply {
            if (auth != null) header("Authorization", auth)
            if (representation) header("Prefer", "return=representation")
        }.build()
        // The body is read in full before the status is checked, because error replies are parsed
        // for their code below.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) return@use text
            // Fallback message chosen by HTTP status; 400 and 422 share one message.
            val generic = when (response.code) {
                400, 422 -> "Podatki niso veljavni. Preveri vnos."
                401 -> "Prijava je potekla. Ponovno se prijavi."
                403 -> "Dostop ni dovoljen. Preveri potrditev e-pošte."
                409 -> "Tak zapis že obstaja. Osveži seznam."
                413 -> "Fotografija je prevelika."
                429 -> "Preveč zahtev. Poskusi pozneje."
                else -> "Zahteva ni uspela. Poskusi znova."
            }
            // The code is taken from the JSON error body. A non-JSON body gives an empty code,
            // which matches none of the special cases and keeps the generic message.
            val code = runCatching { gson.fromJson(text, JsonObject::class.java).str("code") }.getOrDefault("")
            // For the backup and media RPCs this code is reported as status 409 whatever the HTTP
            // status was, so callers that check for 409 treat it as a conflict.
            if (path == "/rest/v1/rpc/rd_backup134" && code == "40001") {
                throw ApiFailure(409, "Obnove ni mogoče varno povezati z obstoječimi podatki. Zapisi so ohranjeni; preveri vodo in ribji primerek.")
            }
            if (path == "/rest/v1/rpc/rd_media134" && code == "40001") {
                throw ApiFailure(409, "Podatki so se spremenili na drugi napravi. Vnos je ohranjen; osveži in primerjaj.")
            }
            // On the catch and trip-edit RPCs only the message changes; the thrown status stays
            // the response's own code.
            val message = when {
                path == "/rest/v1/rpc/rd_catch134" && code == "40001" ->
                    "Ulov se je spremenil na drugi napravi. Vnos je ohranjen; osveži ulov in primerjaj spremembe."
                path == "/rest/v1/rpc/rd_trip_edit134" && code == "40001" ->
                    "Obisk se je vmes spremenil. Vnos je ohranjen; osveži obisk in primerjaj spremembe."
                path == "/rest/v1/rpc/rd_trip_edit134" && code == "23505" ->
                    "Tak obisk ali primerek na izbrani vodi že obstaja. Zapisi niso združeni."
                // For this code the server's own message is shown, cut to 300 characters, or the
                // generic one when the body cannot be parsed.
                path == "/rest/v1/rpc/rd_trip_edit134" && code == "22023" ->
                    runCatching { gson.fromJson(text, JsonObject::class.java).str("message").take(300) }.getOrDefault(generic)
                else -> generic
            }
            throw ApiFailure(response.code, message)
        }
    } catch (e: ApiFailure) {
        // ApiFailure is itself an IOException, so it has to be let through here before the broader
        // catch turns it into a connection error.
        throw e
    } catch (e: IOException) {
        // Timeouts, DNS failures and socket errors become status 0, which the outbox methods treat
        // as retryable.
        throw ApiFailure(0, "Povezava ni uspela. Preveri internet in poskusi znova.")
    }

    /**
     * Wraps action and payload into one body for the rd_v1221 RPC. Actions in call()'s read list,
     * such as latest, are shared between concurrent callers; others, such as publish, are sent
     * every time.
     */
    suspend fun v1221(
        auth: String?,
        action: String,
        payload: Map<String, Any?> = emptyMap(),
    ): JsonElement = withContext(Dispatchers.IO) {
        gson.fromJson(call("/rest/v1/rpc/rd_v1221", "POST", auth, json(mapOf("action" to action, "payload" to payload))), JsonElement::class.java)
    }

    /**
     * Same envelope for rd_v1222. That path also starts with /rest/v1/rpc/rd_v12, so it follows
     * the same sharing rules.
     */
    suspend fun v1222(
        auth: String?,
        action: String,
        payload: Map<String, Any?> = emptyMap(),
    ): JsonElement = withContext(Dispatchers.IO) {
        gson.fromJson(call("/rest/v1/rpc/rd_v1222", "POST", auth, json(mapOf("action" to action, "payload" to payload))), JsonElement::class.java)
    }

    /**
     * Returns the cached owner when set, otherwise looks the account up.
     */
    suspend fun accountId1222(auth: String): String = withContext(Dispatchers.IO) { identity(auth) }

    // Reads favorite lakes in pages of 500.
    suspend fun favorites1222(auth: String?): List<Int> = withContext(Dispatchers.IO) {
        // Stops at the first page shorter than 500. After 100 full pages the offset reaches 50,000
        // and require throws IllegalArgumentException. distinct removes ids repeated when rows
        // shift between pages.
        buildList {
            var offset = 0
            while (true) {
                val page = array(call("/rest/v1/rd_favorites", auth = auth, query = mapOf("select" to "lake_id", "order" to "lake_id", "limit" to "500", "offset" to "$offset")))
                val ids = page.map { it.asJsonObject["lake_id"].asInt }
                addAll(ids)
                if (ids.size < 500) break
                offset += 500
                require(offset < 50_000)
            }
        }.distinct()
    }

    /**
     * Turning on inserts a row with the lake id; turning off deletes by the filter lake_id=eq.id.
     * restoreJournalBackup accepts a 409 from the insert when the lake then shows up in the list.
     */
    suspend fun favorite1222(auth: String?, id: Int, on: Boolean): Unit = withContext(Dispatchers.IO) {
        call(
            "/rest/v1/rd_favorites",
            if (on) "POST" else "DELETE",
            auth,
            if (on) json(mapOf("lake_id" to id)) else null,
            if (on) emptyMap() else mapOf("lake_id" to "eq.$id"),
        )
    }

    private companion object {
        /**
         * Shown when the backend lacks support for saving bait and fishing method; also reused for
         * session and trip-edit refusals.
         */
        const val stable = "Podatki so ohranjeni. Za shranjevanje vabe in načina ribolova je potrebna posodobitev storitve."
    }


    /**
     * Last key and result of a provider-token session resolution; the cached object is only ever
     * handed out as a deep copy.
     */
    private var sessionKey1224: String? = null
    private var cachedSession: JsonObject? = null

    /**
     * Checks the cache, then resolves through rd_session1224 when a provider token is present;
     * otherwise it hands over to the two-argument resolveSession1224(data, auth). Only the
     * provider-token branch fills the cache.
     */
    suspend fun resolveSession1224(
        auth: String,
        data: Map<String, Any?>,
    ): com.google.gson.JsonObject = withContext(Dispatchers.IO) {
        // The six values are joined with the unit separator character, which keeps neighbouring
        // values apart; missing entries appear as the text null.
        val key = listOf(
            data["access_token"],
            data["provider_token"],
            data["refresh_token"],
            data["access_token_created_at_epoch_seconds"],
            data["name"],
            data["email"],
        ).joinToString("\u001f")
        // A non-numeric value, such as a string, gives null and disables the time check. With a
        // value of 100, the cache holds until the clock passes 100,000 ms.
        val created = data["access_token_created_at_epoch_seconds"] as? Number
        /**
         * The cache is used only when the key matches the last stored one and, with a numeric
         * creation time, only while now is at or before that time in milliseconds.
         */
        val fresh = key == sessionKey1224 && (created == null || System.currentTimeMillis() <= created.toLong() * 1000L)
        // Returns a copy, so callers that add properties do not change the cached result.
        if (fresh) cachedSession?.let { return@withContext it.deepCopy() }
        var result: com.google.gson.JsonObject? = null
            // The RPC is called only with a provider token; its result is cached under the key
            // computed above.
            if (data["provider_token"] != null) {
                try {
                    result = gson.fromJson(
                        call(
                            "/rest/v1/rpc/rd_session1224",
                            "POST",
                            auth,
                            json(data),
                        ),
                        com.google.gson.JsonObject::class.java,
                    )
                    // Gson returns null for an empty or literal null body; that case is thrown as
                    // status 0 and passes through the catch below unchanged.
                    if (result == null) {
                        throw ApiFailure(
                            0,
                            "Evidence ribolovcev ni bila pripravljena. Poskusi znova.",
                        )
                    }
                    // fallback1224 is set to false before the copy is cached, so the cached and
                    // returned objects carry the same marker.
                    result.addProperty("fallback1224", false)
                    sessionKey1224 = key
                    cachedSession = result.deepCopy()
                    return@withContext result
                } catch (exc: ApiFailure) {
                    // Failures with 401, 403 or 404 keep their status but get the stable message;
                    // any other ApiFailure is passed on unchanged.
                    if (exc.status !in setOf(401, 403, 404)) {
                        throw exc
                    }
                    throw ApiFailure(exc.status, stable)
                }
            }
            // Without a provider token the session is resolved from the journal or the server function.
            resolveSession1224(data, auth)
    }


    // Asks the backend once per auth token whether catch fields and revisions are supported.
    suspend fun catchFields134(auth: String): Boolean = withContext(Dispatchers.IO) {
        // Both catch_fields and catch_revision must be true; a null or non-object reply counts as
        // false.
        catchCapabilities134[auth] ?: run {
            val result = try {
                (gson.fromJson(
                    call(
                        "/rest/v1/rpc/rd_catch134",
                        "POST",
                        auth,
                        json(
                            mapOf(
                                "action" to "config",
                                "payload" to emptyMap<String, Any?>(),
                            ),
                        ),
                    ),
                    JsonElement::class.java,
                )?.let { it.isJsonObject && it.asJsonObject.flag("catch_fields") && it.asJsonObject.flag("catch_revision") } == true)
                    .also { catchCapabilities134[auth] = it }
            } catch (error: ApiFailure) {
                // A 404 is cached as false, which selects the older catch path in editCatch134;
                // other failures propagate uncached, so the next call asks again.
                if (error.status != 404) throw error
                false.also { catchCapabilities134[auth] = it }
            }
            result
        }
    }

    /**
     * With catch fields supported, the edit is sent as one rd_catch134 call guarded by the catch's
     * revision. Otherwise it falls back to a PATCH plus a separate privacy update, and it refuses
     * bait or fishing method.
     */
    suspend fun editCatch134(
        auth: String,
        c: CatchItem,
        values: Map<String, Any?>,
        requestId: String,
    ): Unit = withContext(Dispatchers.IO) {
        if (catchFields134(auth)) {
            // A missing revision counts as -1 and is refused; 0 and up pass.
            if ((c.revision134 ?: -1L) < 0L) throw IllegalArgumentException("Osveži evidenco pred urejanjem ulova.")
            // serializeNulls keeps null values as explicit JSON nulls, which the default json()
            // helper would drop. id, expected_revision and request_id are added last and override
            // same-named keys in values.
            call(
                "/rest/v1/rpc/rd_catch134",
                "POST",
                auth,
                GsonBuilder().serializeNulls().create()
                    .toJson(mapOf("action" to "edit", "payload" to values + mapOf("id" to c.id, "expected_revision" to c.revision134, "request_id" to requestId)))
                    .toRequestBody(jsonType),
            )
            return@withContext
        }
        // toString of a missing or null value is the text null, so only a real non-blank bait or
        // method triggers the refusal.
        if (values["bait"].toString().let { it != "null" && it.isNotBlank() } || values["fishing_method"].toString().let { it != "null" && it.isNotBlank() }) {
            throw IllegalArgumentException(stable)
        }
        // The legacy PATCH leaves out the four fields that are handled elsewhere or unsupported,
        // and it is skipped when nothing else is left.
        val core = values.filterKeys { it !in setOf("bait", "fishing_method", "visibility", "share_exact_location") }
        if (core.isNotEmpty()) editCatch1222(auth, c.id, core)
        // The privacy update runs whenever the visibility key is present, even with a null value,
        // and sends share_exact_location along with it.
        if ("visibility" in values) journalUpdates(auth, "catch_privacy", mapOf("id" to c.id, "visibility" to values["visibility"], "share_exact_location" to values["share_exact_location"]))
    }


    suspend fun tripEditSnapshot134(auth: String, id: String): JsonObject? = withContext(Dispatchers.IO) {
        // Capability check as in catchFields134, cached per auth string, with a 404 cached as
        // false. When the capability is off, null tells the caller that trip editing is
        // unavailable.
        val enabled = tripEditCapabilities134[auth] ?: try {
            JsonParser.parseString(call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, json(mapOf("action" to "config", "payload" to emptyMap<String, Any?>())))).let {
                (it.isJsonObject && it.asJsonObject.flag("trip_edit")).also { value -> tripEditCapabilities134[auth] = value }
            }
        } catch (error: ApiFailure) {
            if (error.status != 404) throw error
            false.also { tripEditCapabilities134[auth] = false }
        }
        if (!enabled) return@withContext null
        // The read action is in call()'s shared set for this path, so concurrent reads of one trip
        // share a request.
        val raw = JsonParser.parseString(call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, json(mapOf("action" to "read", "payload" to mapOf("id" to id))))).asJsonObject
        val session = raw.getAsJsonObject("session")
        // The snapshot is rejected unless it describes the requested id and carries an etag of
        // exactly 64 lowercase hex characters.
        if (session.str("id") != id || !Regex("[a-f0-9]{64}").matches(raw.str("etag"))) {
            throw IllegalArgumentException("Obiska ni mogoče pripraviti za urejanje. Poskusi znova.")
        }
        raw
    }

    suspend fun saveTripEdit134(auth: String, snapshot: JsonObject, values: Map<String, Any?>, requestId: String): Unit = withContext(Dispatchers.IO) {
        // A new snapshot is fetched only to confirm that trip editing is still available and the
        // trip readable. The edit itself still sends the caller's etag, so a change made since
        // that snapshot is left for the server to detect.
        tripEditSnapshot134(auth, snapshot.asJsonObject["session"].asJsonObject.str("id").orEmpty())
            ?: throw IllegalArgumentException(stable)
        val response = call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, json(mapOf("action" to "edit", "payload" to values + mapOf("id" to snapshot["session"].asJsonObject["id"], "expected_etag" to snapshot.str("etag"), "request_id" to requestId))))
        val data = gson.fromJson(response, JsonObject::class.java)
        // The reply may wrap its data in result or return it directly; a JSON null result falls
        // back to the whole object.
        val result = data["result"]?.takeIf { !it.isJsonNull }?.asJsonObject ?: data
        // An already_applied reply is accepted only if requestId appears among the 24-character
        // lowercase hex tokens in applied_folder_ids. A requestId of any other form never matches
        // and is always refused.
        if (result.flag("already_applied") && requestId !in Regex("[a-f0-9]{24}").findAll(result.str("applied_folder_ids").orEmpty()).map { it.value }.toSet()) throw IllegalArgumentException("Obisk je bil medtem spremenjen. Osveži podatke in poskusi znova.")
    }

    /**
     * Reads the catch's lake and position, resolves the matching session, then PATCHes the catch
     * with that session_id, which overrides any session_id given in values.
     */
    suspend fun editCatch1222(auth: String, id: Int, values: Map<String, Any?>): Unit = withContext(Dispatchers.IO) {
        // error() throws IllegalStateException when no visible row has that id.
        val catch = array(call("/rest/v1/rd_catches", auth = auth, query = mapOf("select" to "lake_id,latitude,longitude", "id" to "eq.$id", "limit" to "1")))
            .firstOrNull()?.asJsonObject ?: error("Ulov ni dosegljiv.")
        // The edited catch is re-attached to the session matching its lake, position and time.
        val session = resolveSession1224(
            auth,
            mapOf(
                "lake_id" to catch["lake_id"].asInt,
                "latitude" to str(catch, "latitude").toDoubleOrNull(),
                "longitude" to str(catch, "longitude").toDoubleOrNull(),
                "caught_at" to values["caught_at"],
                "catch_id" to id,
                "session_id" to values["session_id"],
            ),
        )
        val payload = values + mapOf("session_id" to str(session, "id"))
        val updated = array(call("/rest/v1/rd_catches", "PATCH", auth, json(payload), mapOf("id" to "eq.$id"), representation = true))
        // With representation on, the PATCH returns the changed rows; any count other than one is
        // refused.
        require(updated.size() == 1) { "Ulova ni mogoče urediti." }
    }

    /**
     * Only the newest 100 reports are fetched; older ones are not.
     */
    suspend fun reports1222(auth: String): List<JsonObject> =
        withContext(Dispatchers.IO) { array(call("/rest/v1/rd_issue_reports", auth = auth, query = mapOf("order" to "created_at.desc", "limit" to "100"))).map { it.asJsonObject } }

    /**
     * Three steps in order: the upload function issues a path, a signed URL and a token; the JPEG
     * is PUT to the signed URL; the submit call then names the same path and token.
     */
    suspend fun report1222(auth: String, description: String, photo: ByteArray): Unit = withContext(Dispatchers.IO) {
        val token = gson.fromJson(call("/functions/v1/issue-report-upload", "POST", auth, json(emptyMap<String, Any?>())), JsonObject::class.java)
        val path = str(token, "path")
        val signed = str(token, "signedUrl")
        // signedUrl is passed as a path, so networkCall1224 appends it to base like any other
        // path.
        call(signed, "PUT", auth, photo.toRequestBody("image/jpeg".toMediaType()))
        call("/functions/v1/issue-report-submit", "POST", auth, json(mapOf("description" to description, "path" to path, "token" to str(token, "token"))))
    }

    /**
     * Cache first. On a miss, the water-species call, which call() shares between identical
     * concurrent requests, fills the cache.
     */
    suspend fun waterSpecies(auth: String, url: String): JsonObject = withContext(Dispatchers.IO) {
        species1221.get(url) ?: gson.fromJson(call("/functions/v1/water-species", "POST", auth, json(mapOf("catalog_url" to url))), JsonObject::class.java).also { species1221.put(url, it) }
    }

    /**
     * The reset goes to the account's own address; the recover request is sent without the
     * caller's auth header.
     */
    suspend fun requestOwnPasswordEmail(auth: String): Unit = withContext(Dispatchers.IO) {
        val email = accountEmail(auth)
        call("/auth/v1/recover", method = "POST", body = json(mapOf("email" to email)), query = mapOf("redirect_to" to "https://app.example/"))
    }

    /**
     * Unlike favorites1222 there is no row cap. An exact multiple of the page size costs one extra
     * request: 1000 rows are read as pages of 500, 500 and 0.
     */
    suspend fun fishingSessions(auth: String): List<JsonObject> = withContext(Dispatchers.IO) {
        val page = 500
        val result = mutableListOf<JsonObject>()
        var offset = 0
        // Pages are fetched until one comes back shorter than the page size.
        do {
            val rows = array(
                call(
                    "/rest/v1/rd_fishing_sessions",
                    auth = auth,
                    query = mapOf("select" to "*", "order" to "session_date.desc,created_at.desc,id", "limit" to "$page", "offset" to "$offset"),
                ),
            ).map { it.asJsonObject }
            result += rows
            offset += page
        } while (rows.size >= page)
        result
    }

    // Through the outbox (SupabaseApiSaveFishingSessionBody.kt), so a failed save is replayed later.
    suspend fun saveFishingSession(auth: String, id: String, values: Map<String, Any?>, details: JsonObject? = null): Unit =
        withContext(Dispatchers.IO) { saveFishingSessionBody(id, values, auth, details) }

    /**
     * asJsonArray throws IllegalStateException when the RPC does not reply with an array.
     */
    suspend fun latestCatches(auth: String?): List<JsonObject> = withContext(Dispatchers.IO) {
        v1221(auth, "latest").asJsonArray.map { it.asJsonObject }
    }

    /**
     * Each call switches to Dispatchers.IO, so the blocking requests never run on the caller's thread.
     */
    // Fishing times for a location; without a date, today in the fishing zone is used.
    suspend fun daylight(auth: String, latitude: Double, longitude: Double, date: String?): JsonObject = withContext(Dispatchers.IO) { gson.fromJson(call("/functions/v1/arso-fishing-times-1224", "POST", auth, json(mapOf("latitude" to latitude, "longitude" to longitude, "date" to (date ?: LocalDate.now(fishingZone).toString())))), JsonObject::class.java) }

    /**
     * A reply without an email field makes get return null and asString throw.
     */
    suspend fun accountEmail(auth: String): String = withContext(Dispatchers.IO) { gson.fromJson(call("/auth/v1/user", auth = auth), JsonObject::class.java).get("email").asString }

    /**
     * Returns an empty string when the profile row or its nickname is missing.
     */
    suspend fun nickname(auth: String): String = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_profiles", auth = auth, query = mapOf("select" to "nickname", "limit" to "1"))).firstOrNull()?.asJsonObject?.get("nickname")?.asString.orEmpty()
    }

    suspend fun saveNickname(auth: String, value: String) { withContext(Dispatchers.IO) { saveNicknameBody(value, auth) } }

    /**
     * Checks run in order: not an admin, both new entries equal, current password given and new
     * length from 8 to 128. For example, a matching new password of 5 characters fails only the
     * third check.
     */
    suspend fun changePassword(auth: String, current: String, password: String, repeat: String) { withContext(Dispatchers.IO) {
        require(!isAdmin(auth)) { "Administrator spremeni geslo samo prek povezave iz e-pošte." }
        require(password == repeat) { "Gesli se ne ujemata." }
        require(current.isNotEmpty() && password.length in 8..128) { "Vnesi trenutno geslo in novo geslo z najmanj 8 znaki." }
        // Sign in again with the current password and make sure it is the same account before changing it.
        val user = gson.fromJson(call("/auth/v1/user", auth = auth), JsonObject::class.java)
        // Sent without auth, so a wrong current password fails here as a 400 ApiFailure before
        // anything changes.
        val credentialToken = call("/auth/v1/token", "POST", body = json(mapOf("email" to user.get("email").asString, "password" to current)), query = mapOf("grant_type" to "password"))
        require(
            gson.fromJson(credentialToken, JsonObject::class.java).get("user").asJsonObject
                .get("id").asString == user.get("id").asString,
        ) { "Ponovno preverjanje računa ni uspelo." }
        // token() also stores the new tokens in the session and clears owner, even if the password
        // change that follows fails.
        val freshToken = token(credentialToken)
        // Uses the fresh access token, not the caller's header.
        call("/auth/v1/user", "PUT", "Bearer ${freshToken.access_token}", json(mapOf("password" to password)))
        Unit
    } }

    /**
     * Leading and trailing spaces are removed from the address before sending.
     */
    suspend fun recoverPassword(email: String) { withContext(Dispatchers.IO) { call("/auth/v1/recover", "POST", body = json(mapOf("email" to email.trim())), query = mapOf("redirect_to" to "https://app.example/")); Unit } }
    suspend fun sendPasswordReset(auth: String, userId: String) { withContext(Dispatchers.IO) { sendPasswordResetBody(userId, auth) } }

    /**
     * rd_v12 is matched by the startsWith check in call(), so read actions here are shared like
     * those of v1221.
     */
    suspend fun v12(auth: String?, action: String, payload: Map<String, Any?> = emptyMap()): JsonElement = withContext(Dispatchers.IO) { gson.fromJson(call("/rest/v1/rpc/rd_v12", "POST", auth, json(mapOf("action" to action, "payload" to payload))), JsonElement::class.java) }

    suspend fun uploadMedia(auth: String, bytes: ByteArray): String =
        withContext(Dispatchers.IO) { uploadMediaBody(bytes, auth) }

    /**
     * Backend exchange through Supabase Auth and PostgREST.
     */
    suspend fun sharedPhotoUrl(auth: String?, path: String, bucket: String): String =
        withContext(Dispatchers.IO) { sharedPhotoUrlBody(bucket, path, auth) }

    /**
     * Gson's default settings leave out map entries whose value is null, so mapOf("a" to null) is
     * sent as {}.
     */
    internal fun json(value: Any?) = gson.toJson(value).toRequestBody(jsonType)
    /**
     * Parses a JSON array; Gson yields null for an empty string.
     */
    internal fun array(value: String) = gson.fromJson(value, JsonArray::class.java)

    /**
     * Writes the body into an in-memory buffer to read it as UTF-8 text, so form fields and JSON
     * bodies can be inspected before sending.
     */
    internal fun bodyText(body: RequestBody): String {
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }

    /**
     * Returns the cached owner when present. Otherwise the /auth/v1/user GET goes through call(),
     * so concurrent lookups with the same auth share one request. A non-UUID id throws
     * IllegalArgumentException and leaves owner unset.
     */
    internal fun identity(auth: String?): String {
        owner?.let { return it }
        val response = call(path = "/auth/v1/user", auth = auth)
        val id = UUID.fromString(gson.fromJson(response, JsonObject::class.java).get("id").asString).toString()
        owner = id
        return id
    }

    /**
     * Each new token pair is stored in the session. The rotation callback gets the refresh token
     * only when one is present, and owner is cleared because the tokens may belong to another
     * account.
     */
    internal fun token(value: String): Token {
        val result = gson.fromJson(value, Token::class.java)
        session.accessToken = result.access_token
        session.refreshToken = result.refresh_token
        result.refresh_token?.let { session.onRotated?.invoke(it) }
        owner = null
        return result
    }

    /**
     * Asks the auth server to end the session with scope=local; the tokens held in the session are
     * not cleared by this method.
     */
    suspend fun signOut(auth: String) {
        withContext(Dispatchers.IO) {
            call(
                "/auth/v1/logout", "POST", auth,
                json(emptyMap<String, String>()), mapOf("scope" to "local")
            )
        }
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun rememberRotation(callback: (String) -> Unit) {
        session.onRotated = callback
    }

    /**
     * Exchanges a stored refresh token for a new pair; token() then saves it and fires the
     * rotation callback.
     */
    suspend fun restore(refresh: String): Token = withContext(Dispatchers.IO) {
        token(
            call("/auth/v1/token", "POST", body = json(mapOf("refresh_token" to refresh)),
                query = mapOf("grant_type" to "refresh_token"))
        )
    }

    // The signup with the legal consents (SupabaseApiRegister.kt), which this member would shadow.
    override suspend fun register(credentials: Credentials) = registerWithConsent(credentials)

    /**
     * Password sign-in; the reply passes through token(), which stores the session and resets
     * owner.
     */
    override suspend fun login(credentials: Credentials) = withContext(Dispatchers.IO) {
        token(call("/auth/v1/token", "POST",
            body = json(mapOf("email" to credentials.email, "password" to credentials.password)),
            query = mapOf("grant_type" to "password")))
    }

    /**
     * A successful fetch is written to journal-waters.json before its text is used. Any failure,
     * including a failed save after a successful fetch, falls back to that file, and the original
     * error is rethrown when no file exists.
     */
    override suspend fun lakes(auth: String) = withContext(Dispatchers.IO) {
        val file = localContext?.let { File(it.filesDir, "journal-waters.json") }
        // Falls back to the last saved copy when the request or the save fails.
        val text = try {
            val remote = call("/rest/v1/rd_waters", auth = auth, query = mapOf(
                "select" to "id,name,catalog_url", "order" to "name", "catalog_url" to "not.is.null",
                "limit" to "1000",
            ))
            if (file != null) {
                // AtomicFile writes to a side file. finishWrite replaces the old copy only when
                // the whole text has been written, and failWrite discards the partial file, so the
                // previous copy survives.
                val atomic = AtomicFile(file)
                val stream = atomic.startWrite()
                try {
                    stream.write(remote.toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(stream)
                } catch (e: Exception) {
                    atomic.failWrite(stream)
                    throw e
                }
            }
            remote
        } catch (e: Exception) {
            if (file == null || !file.isFile) throw e
            file.readText()
        }
        array(text).map { gson.fromJson(it, Lake::class.java) }
    }

    /**
     * The map is sent as the RPC body, and the reply is parsed as one Lake.
     */
    override suspend fun addLake(auth: String, map: Map<String, String>) =
        withContext(Dispatchers.IO) { gson.fromJson(
            call("/rest/v1/rpc/rd_get_or_create_water", "POST", auth, json(map)), Lake::class.java) }

    /**
     * The capability check decides whether bait, fishing_method and revision134 are requested;
     * older backends get the base column list. There is no page cap.
     */
    override suspend fun catches(auth: String) = withContext(Dispatchers.IO) {
        val enhancedFields = catchFields134(auth)
        // Keep requesting full pages until a short page is returned.
        var offset = 0
        buildList {
            while (true) {
                val pageLength = 500
                // The extra columns come from the last term of the string concatenation, so they
                // appear only when enhancedFields is true.
                val page = array(call("/rest/v1/rd_catches", auth = auth, query = mapOf(
                    "select" to "id,lake_id,lake:lake_name,caught_at,weight_kg,length_cm,photo_path,thumbnail_path," +
                        "temperature_c,humidity_pct,pressure_hpa,weather_code,session_id,fish_species," +
                        "publication_policy,share_exact_location,photo_sha256,fish_name,specimen_id" +
                        if (enhancedFields) ",bait,fishing_method,revision134" else "",
                    "order" to "caught_at.desc,id.desc",
                    "limit" to pageLength.toString(),
                    "offset" to offset.toString()))).map { gson.fromJson(it, CatchItem::class.java) }
                addAll(page)
                if (page.size < pageLength) break
                offset += pageLength
            }
        }
    }

    /**
     * Specimens of one water, ordered by name.
     */
    override suspend fun specimens(auth: String, lakeId: Int) =
        withContext(Dispatchers.IO) { array(call("/rest/v1/rd_specimens", auth = auth,
            query = mapOf("select" to "id,name", "lake_id" to "eq.$lakeId", "order" to "name")))
            .map { gson.fromJson(it, ManualSpecimen::class.java) } }

    override suspend fun addSpecimen(auth: String, lakeId: Int, name: String): ManualSpecimen =
        withContext(Dispatchers.IO) { addSpecimenBody(name, auth, lakeId) }

    override suspend fun saveCatch(auth: String, fields: Map<String, RequestBody>, image: MultipartBody.Part): Map<String, Int> =
        withContext(Dispatchers.IO) { saveCatchBody(fields, auth, image) }
    /**
     * Publishing happens only for a non-blank _public_fish_id with the policy auto-v1221;
     * confirmed is true only when that field is exactly the text true.
     */
    internal suspend fun finishCatchLink(auth: String, fields: Map<String, RequestBody>, id: Int) {
        val fishId = fields["_public_fish_id"]?.let { bodyText(it) }.orEmpty()
        if (fishId.isNotBlank() && fields["publication_policy"]?.let { bodyText(it) } == "auto-v1221") {
            v1221(auth, "publish", mapOf("catch_id" to id, "fish_id" to fishId, "confirmed" to (fields["_public_confirmed"]?.let { bodyText(it) } == "true")))
        }
    }
    internal suspend fun saveCatchOnce1224(auth: String, fields: Map<String, RequestBody>, image: MultipartBody.Part, legacy: Boolean = false): Map<String, Int> =
        saveCatchOnce1224Body(fields, auth, legacy, image)

    // A signed link to the caller's own photo in fish-photos.
    override suspend fun photoUrl(auth: String, path: String): String = withContext(Dispatchers.IO) { photoUrlBody(path, auth) }

    /**
     * Uses the external client; any non-2xx reply becomes an IOException, and the body is parsed
     * as one JSON object.
     */
    @Throws(IOException::class)
    internal fun externalJson(url: String): JsonObject = external.newCall(Request.Builder().url(url).build()).execute().use { if (!it.isSuccessful) throw IOException("Vir ni dosegljiv"); gson.fromJson(it.body!!.string(), JsonObject::class.java) }
    suspend fun weatherAt(lat: Double, lon: Double): ContextData = withContext(Dispatchers.IO) { weatherAtLambda(lat, lon) }
    override suspend fun context(auth: String, lat: Double, lon: Double): ContextData = withContext(Dispatchers.IO) { contextBody(lat, lon) }
    /**
     * Always fails with a user message; no request is made.
     */
    override suspend fun match(auth: String, lakeId: RequestBody, image: MultipartBody.Part): MatchResult =
        throw IOException("Samodejno prepoznavanje še ni na voljo. Primerek lahko izbereš ročno.")
    /**
     * Also always fails without making a request.
     */
    override suspend fun importZip(auth: String, file: MultipartBody.Part): ImportResult =
        throw IOException("ZIP uvoz ostaja na voljo v lokalnem strežniškem načinu.")

    /**
     * True when a row exists that matches both fixed terms and privacy version strings.
     */
    suspend fun hasLegalAcceptance(auth: String): Boolean = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_legal_acceptances", auth = auth, query = mapOf("select" to "terms_version", "terms_version" to "eq.2026-10-21-draft.6", "privacy_version" to "eq.2026-10-21-draft.6", "limit" to "1"))).size() > 0
    }

    /**
     * Inserts the consent row only when none exists. If the insert fails, a second check accepts a
     * row stored by a concurrent call and otherwise rethrows.
     */
    suspend fun acceptLegal(auth: String): Unit = withContext(Dispatchers.IO) {
        if (hasLegalAcceptance(auth)) return@withContext
        try {
            call("/rest/v1/rd_legal_acceptances", "POST", auth, json(mapOf("terms_version" to "2026-10-21-draft.6", "privacy_version" to "2026-10-21-draft.6", "terms_sha256" to "c48763bf4c6edcf9165da2ae1b56d504501257f83c474065347c9f00b31b00e3", "privacy_sha256" to "0c03ff7cdcdc612bfbd183cee5c0a39b1b4a84250a9b85a2afe136780db04bd0")))
        } catch (e: IOException) {
            // A concurrent accept may already have stored the row.
            if (!hasLegalAcceptance(auth)) throw e
        }
    }

    /**
     * True exactly when the rd_admins query returns one row for this caller.
     */
    suspend fun isAdmin(auth: String): Boolean = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_admins", auth = auth, query = mapOf("select" to "user_id", "limit" to "1"))).size() == 1
    }

    /**
     * A JSON null reply means there is no public location and maps to null.
     */
    suspend fun publicCatchLocation(auth: String, id: Int): JsonObject? = withContext(Dispatchers.IO) {
        JsonParser.parseString(call("/rest/v1/rpc/rd_public_catch_location", "POST", auth, json(mapOf("catch_id" to id)))).let { if (it.isJsonNull) null else it.asJsonObject }
    }

    /**
     * The photo is fetched through a signed link from photoUrl. That request has no Authorization
     * header, so the interceptor leaves it alone. A non-2xx reply fails require with
     * IllegalArgumentException.
     */
    suspend fun privatePhotoBytes(auth: String, path: String): ByteArray = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(photoUrl(auth, path)).build()
        client.newCall(request).execute().use {
                require(it.isSuccessful)
            // At most 4 MiB per photo.
            it.body?.byteStream()?.use { stream -> (stream.readLimited(4194304)) } ?: error("Fotografija ni dosegljiva.")
            }
        }

    // Builds the full journal backup as UTF-8 JSON bytes, with the photos embedded as base64.
    suspend fun exportJournalBackup(auth: String): ByteArray = withContext(Dispatchers.IO) {
        // The snapshot must report references_version134 as 134; otherwise the export stops before
        // any further request.
        val backup = backup134(auth, "snapshot")
        require(backup.str("references_version134") == "134") { "Za popolno varnostno kopijo je potrebna posodobitev storitve." }
        // The format and owner added here are what restoreJournalBackup checks before restoring.
        backup.addProperty("format", "ribiski-dnevnik-backup-v1")
        backup.addProperty("owner", identity(auth))
        backup.addProperty("created_at", Instant.now().toString())
        val catches = JsonArray()
        // Page through all catches, 500 rows per request.
        var offset = 0
        // Unlike the water notes loop below, this catch loop has no row cap.
        while (true) {
            val batch = array(call("/rest/v1/rd_catches", auth = auth, query = mapOf("select" to "*", "order" to "id", "limit" to "500", "offset" to offset.toString())))!!
            batch.forEach { catches.add(it) }
            if (batch.size() < 500) break
            offset += 500
        }
        backup.add("catches", catches)
        // Sessions, trip details and the first notes document are fetched through their own
        // helpers; a missing notes row gives an empty object.
        backup.add("sessions", gson.toJsonTree(fishingSessions(auth)))
        backup.add("details", gson.toJsonTree(featureRows(auth, "rd_trip_details")))
        backup.add("notes", featureRows(auth, "rd_journal_notes").firstOrNull()?.getAsJsonObject("document") ?: JsonObject())
        // Plans and checklists are included only when the journal config reports version 134; a missing config (404) is skipped.
        val journalConfig = try { journal134(auth, "config") } catch (ex: ApiFailure) { if (ex.status != 404) throw ex; null }
        if (journalConfig?.isJsonObject == true && journalConfig.asJsonObject.str("version") == "134") {
            backup.add("plans134", gson.toJsonTree(featureRows(auth, "rd_journal_plans134")))
            backup.add("checklist134", featureRows(auth, "rd_journal_checklists134").firstOrNull()?.getAsJsonArray("items") ?: JsonArray())
        }
        backup.add("favorites134", gson.toJsonTree(favorites1222(auth)))
        // A missing media config (404) is accepted only when no catch carries photos134.
        val mediaConfig = try { media134(auth, "config") } catch (ex: ApiFailure) {
            if (ex.status != 404 || catches.any { it.asJsonObject.has("photos134") }) throw ex
            null
        }
        if (mediaConfig != null) {
            require(mediaConfig.str("version") == "134") { "Za popolno varnostno kopijo je potrebna posodobitev storitve." }
            backup.addProperty("media_version134", 134)
            // Page through the water notes; reaching 50000 rows is rejected.
            val waterNotes = JsonArray()
            var notesOffset = 0
            while (true) {
                val batch = array(call(
                    "/rest/v1/rd_water_notes134",
                    auth = auth,
                    query = mapOf(
                        "select" to "catalog_key,body,revision,updated_at",
                        "order" to "catalog_key",
                        "limit" to "500",
                        "offset" to notesOffset.toString(),
                    ),
                ))!!
                batch.forEach { waterNotes.add(it) }
                if (batch.size() < 500) break
                notesOffset += 500
                require(notesOffset < 50_000)
            }
            backup.add("water_notes134", waterNotes)
        }
        // Personal settings are added only when a local context is available.
        localContext?.let { backup.add("personal_settings134", personalSettings134(it, identity(auth))) }
        // Paths come from every backed-up photo row of each catch, both the full image and the
        // thumbnail, plus the reference images.
        val photos = JsonObject(); val paths = catches.flatMap { backupPhotoRows134(it.asJsonObject) }.flatMap { listOf(it.str("photo_path"), it.str("thumbnail_path")) } + rows(backup, "reference_images134").map { it.asJsonObject.str("photo_path") }
        // Blank paths are dropped and duplicates are downloaded once. Each photo is embedded as a
        // JPEG data URI with unwrapped base64, the form that restore requires, so the whole backup
        // is held in memory.
        paths.filter { it.isNotBlank() }.distinct().forEach { path -> photos.addProperty(path, "data:image/jpeg;base64," + Base64.encodeToString(privatePhotoBytes(auth, path), Base64.NO_WRAP)) }
        backup.add("photos", photos)
        // Both validations run on the finished object, so a failing check throws before any bytes
        // are returned.
        validateMediaBackup134(backup)
        validateReferences134(backup)
        backup.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Restores in dependency order: trips first, then catches with their media, trip details,
     * notes, plans, checklist, water notes, favorites and personal settings. Rows already on the
     * server are skipped or merged, so running it again skips what is already there.
     */
    suspend fun restoreJournalBackup(auth: String, sourceBackup: JsonObject): Unit = withContext(Dispatchers.IO) {
        require(
            str(sourceBackup, "format") == "ribiski-dnevnik-backup-v1" &&
                str(sourceBackup, "owner") == identity(auth)
        ) { "Izberi varnostno kopijo tega računa." }
        validateMediaBackup134(sourceBackup)
        // restoreReferences134 returns the backup used from here on; format and owner are checked
        // again on the returned object.
        val backup = restoreReferences134(this@SupabaseApi, auth, identity(auth), sourceBackup)
        require(
            str(backup, "format") == "ribiski-dnevnik-backup-v1" &&
                str(backup, "owner") == identity(auth)
        ) { "Izberi varnostno kopijo tega računa." }
        validateMediaBackup134(backup)
        val sessions = backup.getAsJsonArray("sessions")
        val catches = backup.getAsJsonArray("catches")
        // Both lists are capped at 50,000 entries; larger backups fail with
        // IllegalArgumentException before any trip or catch is written.
        require(sessions.size() <= 50_000 && catches.size() <= 50_000)
        // Ids are added as trips are created, so a trip that appears twice in the backup is posted
        // once.
        val existingTrips = fishingSessions(auth).map { str(it, "id") }.toMutableSet()
        sessions.forEach { element ->
            val session = element.asJsonObject
            if (str(session, "id") !in existingTrips) {
                val row = session.deepCopy()
                // Server-managed fields and legacy trip-edit data are dropped before the trip is created again.
                listOf(
                    "owner_id", "created_at", "starts_on", "ends_on",
                    "trip_edit_request134", "trip_edit_hash134", "trip_edit_result134"
                ).forEach { row.remove(it) }
                call("/rest/v1/rd_fishing_sessions", "POST", auth, json(row))
                existingTrips.add(str(session, "id"))
            }
        }
        // Pages of 500 are read from an endless sequence of offsets 0, 500, 1000 and so on, ended
        // by the first short page.
        val existingCatchRows = mutableListOf<JsonObject>()
        for (offset in generateSequence(0) { it + 500 }) {
            val page = array(
                call(
                    "/rest/v1/rd_catches", auth = auth,
                    query = mapOf(
                        "select" to "id,client_request_id,photo_path",
                        "order" to "id",
                        "limit" to "500",
                        "offset" to offset.toString()
                    )
                )
            ).map { it.asJsonObject }
            existingCatchRows += page
            if (page.size < 500) break
        }
        val existing = existingCatchRows.map { it.get("id").asInt }.toSet()
        // Blank client ids are left out, so catches without one never match.
        val clientIds = existingCatchRows.map { str(it, "client_request_id") }.filter { it.isNotBlank() }.toSet()
        catches.forEach { element ->
            val catch = element.asJsonObject
            // Two candidate request ids are derived for each catch; a match on either one marks
            // the catch as already restored.
            val originalClientId = restoredCatchRequestId(identity(auth), catch)
            val restoredClientId = restoredPhotoRequestId134(identity(auth), catch)
            val exactBackup = rows(catch, "photos134").size() > 0
            // The preference key is a digest of owner and restored id. A true value means an
            // earlier attempt recorded the media attachment and did not finish it.
            val restoreStateKey = DiskCache1224.digest("${identity(auth)}:$restoredClientId")
            val restoreState = localContext?.getSharedPreferences("backup-restore134", Context.MODE_PRIVATE)
            val resumeExactAttachment = exactBackup && restoreState?.getBoolean(restoreStateKey, false) == true
            // An existing row with the same id and photo path counts as restored, unless an
            // unfinished media attachment for it is pending.
            if (
                existingCatchRows.any { it.get("id") == catch.get("id") && str(it, "photo_path") == str(catch, "photo_path") } &&
                !resumeExactAttachment
            ) {
                return@forEach
            }
            // The catch is also skipped when either request id is already on the server, again
            // except when resuming.
            if (
                !resumeExactAttachment &&
                (restoredClientId in clientIds || originalClientId in clientIds)
            ) {
                return@forEach
            }
            // The catch's photo must be a JPEG data URI in the photos map and at most 4 MiB once
            // decoded. A failed require stops the restore and leaves earlier catches in place.
            val photo = str(backup.getAsJsonObject("photos"), str(catch, "photo_path"))
            require(photo.startsWith("data:image/jpeg;base64,"))
            val jpeg = Base64.decode(photo.substringAfter(','), Base64.DEFAULT)
            require(jpeg.size <= 4_194_304)
            val textType = "text/plain".toMediaType()
            val fieldNames = listOf(
                "lake_id", "caught_at", "latitude", "longitude", "weight_kg", "length_cm",
                "fish_species", "fish_name", "client_request_id", "bait", "fishing_method",
                "session_id", "specimen_id", "city", "municipality", "temperature_c",
                "humidity_pct", "pressure_hpa", "weather_code", "share_exact_location",
                "photo_sha256", "public_anonymous", "photo_features", "embedding_model"
            )
            // Only present, non-null fields are sent, all as text parts: photo_features keeps its
            // JSON text and the rest use asString. confirmed and publication_policy are always
            // added.
            val fields = fieldNames.filter { catch.has(it) && !catch.get(it).isJsonNull }.associateWith {
                val value = catch.get(it)
                (if (it == "photo_features") value.toString() else value.asString).toRequestBody(textType)
            } + mapOf(
                "confirmed" to flag(catch, "match_confirmed").toString().toRequestBody(textType),
                "publication_policy" to "legacy-private".toRequestBody(textType),
                // The restored request ID replaces the backup's own client_request_id.
                "client_request_id" to restoredClientId.toRequestBody(textType)
            )
            // The attachment intent is recorded before the upload and cleared once the media is
            // restored, so a retry resumes this request ID instead of creating another attachment.
            if (exactBackup) {
                // commit writes synchronously and reports success; a missing or failing preference
                // store stops the restore before the upload.
                val recorded = restoreState?.edit()?.putBoolean(restoreStateKey, true)?.commit() == true
                if (restoreState == null || !recorded) throw IllegalStateException("Lokalna shramba ni dosegljiva.")
            }
            // legacy is true for restored catches. The reply must contain an id, or getValue
            // throws NoSuchElementException.
            val row = saveCatchOnce1224(
                auth, fields,
                MultipartBody.Part.createFormData(
                    "image", "fish.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())
                ), true
            )
            restoreCatchMedia134(auth, backup, catch, (row.getValue("id") as Number).toInt())
            // The marker is cleared only after restoreCatchMedia134 has finished; check throws
            // IllegalStateException if the commit fails.
            if (exactBackup) check(restoreState!!.edit().remove(restoreStateKey).commit())
        }
        // Rows with fishing_method go whole to the journal134 restore_trip action; other rows send
        // only five older fields to restore_trip_details.
        rows(backup, "details").forEach { element ->
            val row = element.asJsonObject
            if (row.has("fishing_method")) journal134(auth, "restore_trip", row.entrySet().associate { it.key to it.value })
            else journalUpdates(auth, "restore_trip_details", mapOf(
                "session_id" to str(row, "session_id"), "bait" to str(row, "bait"),
                "gear" to str(row, "gear"), "started_at" to str(row, "started_at"),
                "ended_at" to str(row, "ended_at")
            ))
        }
        val notesRow = featureRows(auth, "rd_journal_notes").firstOrNull()
        val notes = notesRow?.getAsJsonObject("document")?.deepCopy() ?: JsonObject()
        val sourceNotes = backup.getAsJsonObject("notes") ?: JsonObject()
        // Server entries stay first, and only backup entries with a new id are appended. With
        // server gear ids a and b and backup ids b and c, the result is a, b, c.
        listOf("gear", "plans").forEach { collection ->
            val destination = JsonArray()
            rows(notes, collection).forEach { destination.add(it) }
            val ids = rows(notes, collection).map { str(it.asJsonObject, "id") }.toSet()
            rows(sourceNotes, collection).filter { str(it.asJsonObject, "id") !in ids }.forEach { destination.add(it) }
            notes.add(collection, destination)
        }
        // The stored revision, or 0 when there is no notes row, is sent with the merged document.
        journalUpdates(auth, "save_notes", mapOf(
            "revision" to (notesRow?.get("revision")?.asInt ?: 0), "document" to notes
        ))
        rows(backup, "plans134").forEach { element ->
            journal134(auth, "restore_plan", element.asJsonObject.entrySet().associate { it.key to it.value })
        }
        // The checklist is merged the same way as the notes: existing items first, then backup
        // items with unseen ids, saved with the stored revision or 0.
        if (rows(backup, "checklist134").size() > 0) {
            val checklist = featureRows(auth, "rd_journal_checklists134").firstOrNull()
            val checklistItems = JsonArray()
            val existingChecklistIds = checklist?.let { rows(it, "items") }
                ?.also { items -> items.forEach { checklistItems.add(it) } }
                ?.map { str(it.asJsonObject, "id") }?.toSet() ?: emptySet()
            rows(backup, "checklist134").filter { str(it.asJsonObject, "id") !in existingChecklistIds }
                .forEach { checklistItems.add(it) }
            journal134(auth, "save_checklist", mapOf(
                "revision" to (checklist?.get("revision")?.asInt ?: 0), "items" to checklistItems
            ))
        }
        // Each note is restored with a newly generated request id.
        rows(backup, "water_notes134").forEach { element ->
            val row = element.asJsonObject
            media134(auth, "restore_note", mapOf(
                "catalog_key" to str(row, "catalog_key"), "body" to str(row, "body"),
                "request_id" to UUID.randomUUID().toString()
            ))
        }
        // Favorites already on the server are skipped. A 409 is accepted only when the lake is
        // then found in the server list, and the set is updated so duplicates in the backup are
        // sent once.
        if (backup.has("favorites134")) {
            val saved = favorites1222(auth).toMutableSet()
            rows(backup, "favorites134").forEach { element ->
                val lake = element.asInt
                if (lake !in saved) {
                    try { favorite1222(auth, lake, true) } catch (failure: ApiFailure) {
                        if (failure.status != 409 || lake !in favorites1222(auth)) throw failure
                    }
                    saved.add(lake)
                }
            }
        }
        // Personal settings are applied only with a local context; without one this section is
        // ignored.
        backup.getAsJsonObject("personal_settings134")?.let { encoded ->
            localContext?.let { context -> restorePersonalSettings134(context, encoded, identity(auth)) }
        }
    }

    /**
     * Generic envelope for the backup RPC; a reply that is not a JSON object makes asJsonObject
     * throw IllegalStateException.
     */
    suspend fun backup134(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonObject = withContext(Dispatchers.IO) {
        JsonParser.parseString(call("/rest/v1/rpc/rd_backup134", "POST", auth, json(mapOf("action" to action, "payload" to payload)))).asJsonObject
    }

    suspend fun backupRows134(auth: String, table: String, query: Map<String, String>): List<JsonObject> =
        withContext(Dispatchers.IO) { backupRows134Body(table, auth, query) }

    suspend fun restoreBackupPhoto134(auth: String, path: String, source: String) { restoreBackupPhoto134Body(path, auth, source) }

    /**
     * Uploads each backed-up photo and thumbnail under the owner's folder, then records them with
     * save_photos. Photo ids and the request id come from backupPhotoId134 over fixed inputs, so
     * restoring the same catch again reuses the same paths and request id.
     */
    private suspend fun restoreCatchMedia134(auth: String, backup: JsonObject, c: JsonObject, id: Int) {
        if (rows(c, "photos134").isEmpty()) return
        val owner = identity(auth)
        val items = rows(c, "photos134").map { item ->
            val photo = item.asJsonObject
            val photos = backup.getAsJsonObject("photos")
            val photoId = backupPhotoId134(owner, str(photo, "photo_path"))
            val path = "$owner/$photoId.jpg"
            val bytes = restoreCatchMedia134Upload(this, auth, path, str(photos, str(photo, "photo_path")))
            // A thumbnail is uploaded only when its path is non-blank and present in the photos
            // map. Otherwise thumbnail_path is null and json() leaves it out of the request.
            val thumbnail = str(photo, "thumbnail_path").takeIf(String::isNotBlank)?.takeIf(photos::has)?.let {
                "$owner/${thumbnailId134(photoId)}.jpg".also { thumbPath -> restoreCatchMedia134Upload(this, auth, thumbPath, str(photos, it)) }
            }
            // photo_sha256 is the lowercase hex SHA-256 of the decoded bytes, two digits per byte.
            mapOf("photo_path" to path, "thumbnail_path" to thumbnail, "photo_sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { value -> "%02x".format(value) })
        }
        // expected_revision 0 is sent for the catch that was just saved.
        media134(auth, "save_photos", mapOf("id" to id, "expected_revision" to 0, "request_id" to backupPhotoId134(owner, "gallery:${str(c, "id")}:${str(c, "caught_at")}"), "photos" to items))
    }

    /**
     * Decodes a JPEG data URI, refusing anything over 4 MiB, and uploads it with a no-op progress
     * callback. The decoded bytes are returned so the caller can hash them.
     */
    private suspend fun restoreCatchMedia134Upload(api: SupabaseApi, auth: String, path: String, source: String): ByteArray {
        require(source.startsWith("data:image/jpeg;base64,")) { "V kopiji manjka veljavna fotografija." }
        val bs = Base64.decode(source.substringAfter(','), Base64.DEFAULT).also { require(it.size <= 4 * 1024 * 1024) }
        try {
            api.uploadMediaPhoto134(auth, path, bs) { _, _ -> Unit }
        } catch (failure: ApiFailure) {
            // 409: the photo is already stored; accept it only if it holds the same bytes
            if (failure.status != 409 || !api.privatePhotoBytes(auth, path).contentEquals(bs)) throw failure
        }
        return bs
    }

    /**
     * Returns the reply as a generic JSON element; callers check its shape.
     */
    suspend fun journal134(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonElement = withContext(Dispatchers.IO) {
        JsonParser.parseString(call("/rest/v1/rpc/rd_journal134", "POST", auth, json(mapOf("action" to action, "payload" to payload))))
    }

    /**
     * Returns one stable draft id per owner and catch: the first call stores a random UUID under a
     * digest key, and later calls read it back. check throws IllegalStateException if the store
     * cannot commit.
     */
    private fun galleryDraftId134(context: Context, owner: String, catchId: Int): String {
        val preferences = context.getSharedPreferences("gallery-drafts134", Context.MODE_PRIVATE)
        val key = DiskCache1224.digest("$owner:$catchId")
        val existing = preferences.getString(key, null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        check(preferences.edit().putString(key, fresh).commit())
        return fresh
    }

    // Pošlji eno sliko kot surove bajte v vedro fish-photos na Storage REST API;
    // napredek pošiljanja se sporoča prek progress(poslano, skupaj).
    fun uploadMediaPhoto134(auth: String, path: String, bytes: ByteArray, progress: (Long, Long) -> Unit) {
        // This path is not in call()'s shared set, so every upload is its own request; progress
        // reporting comes from the body class.
        call("/storage/v1/object/fish-photos/$path", "POST", auth, SupabaseApiUploadMediaPhoto134Body1(bytes, progress))
    }

    /**
     * Uploads the entry's new local photos, then records the full photo list with save_photos,
     * guarded by the entry's revision and using the entry's id as request id. Needs a local
     * context.
     */
    suspend fun applyGallery134(auth: String, entry: JsonObject, progress: (Int, Int, Long, Long) -> Unit = { _, _, _, _ -> }): JsonObject = withContext(Dispatchers.IO) {
        val files = localContext?.let { GalleryFiles134(it, identity(auth)) } ?: error("Lokalna shramba ni dosegljiva.")
        // Prefers the locally stored file; when it is gone, the bytes are downloaded from the
        // remote path.
        suspend fun readable(local: String, remote: String): ByteArray =
            if (files.file(local).exists()) files.read(local) else privatePhotoBytes(auth, remote)
        suspend fun uploadResumable(local: String, remote: String, index: Int, count: Int): Unit? {
            // Refuses remote paths outside the current owner's folder.
            require(remote.startsWith("${identity(auth)}/"))
            val bytes = readable(local, remote)
            return try {
                uploadMediaPhoto134(auth, remote, bytes) { sent, total ->
                    progress(index, count, sent, total)
                }
            } catch (e: ApiFailure) {
                // 409 pomeni, da objekt s to potjo že obstaja. Ob istih bajtih
                // je slika že naložena; ob različnih bajtih je konflikt
                // resničen in se napaka posreduje naprej.
                if (e.status == 409 && privatePhotoBytes(auth, remote).contentEquals(bytes)) null else throw e
            }
        }
        val rows = rows(entry, "photos").map { it.asJsonObject }
        val pairs = galleryRows134(rows)
        pairs.forEachIndexed { idx, row ->
            if (row.str("local_id").isNotBlank()) {
                listOf(row.str("local_id") to row.str("photo_path"), row.str("small_id") to row.str("thumbnail_path")).forEach { (local, remote) ->
                    if (local.isNotBlank()) uploadResumable(local, remote, idx, pairs.size)
                }
            }
        }
        // Blank thumbnail and hash values become null and are left out by json(), so the server
        // sees them as absent.
        media134(auth, "save_photos", mapOf("id" to entry["catch_id"].asInt, "expected_revision" to entry["revision"].asLong,
            "request_id" to entry.str("id"), "photos" to pairs.map { mapOf("photo_path" to it.str("photo_path"), "thumbnail_path" to it.str("thumbnail_path").takeIf { v -> v.isNotBlank() }, "photo_sha256" to it.str("photo_sha256").takeIf { v -> v.isNotBlank() }) }))
    }

    /**
     * Stores the draft in the outbox under the stable id from galleryDraftId134, so every draft
     * for one catch uses the same id; a null revision is stored as JSON null.
     */
    suspend fun galleryDraft134(auth: String, catchId: Int, revision: Long?, photos: List<JsonObject>): Unit = withContext(Dispatchers.IO) {
        val context = localContext ?: error("Lokalna shramba ni dosegljiva.")
        val owner = identity(auth)
        JournalOutbox(context, owner).put(JsonObject().apply {
            addProperty("id", galleryDraftId134(context, owner, catchId))
            addProperty("kind", "photo_draft")
            addProperty("catch_id", catchId)
            addProperty("revision", revision)
            addProperty("created_at", Instant.now().toString())
            add("photos", JsonArray().apply { photos.forEach { add(it) } })
        })
    }

    /**
     * Does nothing without a local context.
     */
    suspend fun removeGalleryDraft134(auth: String, catchId: Int): Unit = withContext(Dispatchers.IO) {
        localContext?.let { context ->
            val owner = identity(auth)
            JournalOutbox(context, owner).remove(galleryDraftId134(context, owner, catchId))
        }
    }

    // Vnos se najprej shrani lokalno, da ga težave z omrežjem ne izgubijo; ob začasni napaki ostane v vrsti.
    suspend fun saveGallery134(
        auth: String, entry: JsonObject, progress: (Int?, Int?, Long?, Long?) -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        val context = localContext ?: throw IllegalStateException("Lokalna shramba ni dosegljiva.")
        val outbox = JournalOutbox(context, identity(auth))
        outbox.put(entry)
        try {
            val result = applyGallery134(auth, entry, progress)
            // On success the entry leaves the outbox and the sync time is updated.
            outbox.remove(entry.str("id"))
            outbox.markSynced()
            result
        } catch (failure: Exception) {
            // The error text is stored with the entry, and the entry stays queued in every failure
            // case, including those rethrown below. For example, a 503 returns the queued result,
            // while a 413 is rethrown.
            entry.addProperty("error", failure.message.orEmpty())
            outbox.put(entry)
            // Coroutine cancellation is rethrown so that the caller's cancellation is not
            // swallowed.
            if (failure is CancellationException) throw failure
            // Odjemalčeve napake (4xx) in druge trajne napake se ne ponavljajo; omrežne in strežniške ostanejo v vrsti.
            if (failure !is ApiFailure && failure !is IOException) throw failure
            if (failure is ApiFailure && failure.status != 0 && failure.status < 500) throw failure
            JsonObject().apply { addProperty("queued", true) }
        }
    }

    suspend fun discardPending134(auth: String, id: String): Unit = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).remove(id) }
    }

    suspend fun journalOwner134(auth: String): String = withContext(Dispatchers.IO) { identity(auth) }

    suspend fun media134(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonObject =
        withContext(Dispatchers.IO) {
            JsonParser.parseString(call("/rest/v1/rpc/rd_media134", "POST", auth,
                json(mapOf("action" to action, "payload" to payload)))).asJsonObject
        }

    /**
     * Same outbox pattern as saveGallery134, under the payload's request_id, which must be present
     * or getValue throws. Here any failure other than cancellation or an ApiFailure with status 1
     * to 499 returns the queued result, including non-IO exceptions.
     */
    suspend fun saveWaterNote134(auth: String, payload: Map<String, Any?>): JsonObject = withContext(Dispatchers.IO) {
        val context = localContext ?: throw IllegalStateException("Lokalna shramba ni dosegljiva.")
        val outbox = JournalOutbox(context, identity(auth))
        val localId = payload.getValue("request_id").toString()
        val entry = JsonObject().apply {
            addProperty("id", localId); addProperty("kind", "water_note")
            addProperty("created_at", Instant.now().toString())
            add("payload", gson.toJsonTree(payload))
        }
        outbox.put(entry)
        try {
            val result = media134(auth, "save_note", payload)
            outbox.remove(localId)
            outbox.markSynced()
            result
        } catch (failure: Exception) {
            entry.addProperty("error", failure.message.orEmpty())
            outbox.put(entry)
            if (failure is CancellationException) throw failure
            if (failure is ApiFailure && failure.status != 0 && failure.status < 500) throw failure
            JsonObject().apply { addProperty("queued", true) }
        }
    }

    /**
     * Generic envelope for rd_journal_updates; the reply is returned as a JSON element without
     * further checks.
     */
    suspend fun journalUpdates(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) {
            JsonParser.parseString(call("/rest/v1/rpc/rd_journal_updates", "POST", auth,
                json(mapOf("action" to action, "payload" to payload))))
        }

    // Writes a row guarded by its revision: the stored row with the same key and revision is
    // updated, else the row is inserted; the revision goes up by one and the stored row comes back.
    suspend fun upsertFeatureRow(auth: String, table: String, row: JsonObject, key: String, revision: String): JsonObject =
        withContext(Dispatchers.IO) {
            // A missing or non-numeric revision counts as 0. With revision 3, the PATCH matches
            // the key and revision 3 and writes 4; if no row matches, the same row with revision 4
            // is inserted instead.
            val expected = row.str(revision).toLongOrNull() ?: 0L
            val next = row.deepCopy().apply { addProperty(revision, expected + 1) }
            // A blank key skips the PATCH and goes straight to the insert. first() throws
            // NoSuchElementException if the insert returns no row.
            val updated = if (row.str(key).isBlank()) JsonArray() else array(call("/rest/v1/$table", "PATCH", auth, json(next),
                mapOf(key to "eq.${row.str(key)}", revision to "eq.$expected"), representation = true))
            (updated.firstOrNull() ?: array(call("/rest/v1/$table", "POST", auth, json(next), representation = true)).first()).asJsonObject
        }

    /**
     * Deletes the rows whose id equals the given value.
     */
    suspend fun deleteFeatureRow(auth: String, table: String, id: String): Unit =
        withContext(Dispatchers.IO) { call("/rest/v1/$table", "DELETE", auth, query = mapOf("id" to "eq.$id")); Unit }

    /**
     * Unlike the action envelopes, the payload here is sent as the whole RPC body.
     */
    suspend fun rpc(auth: String?, function: String, payload: Map<String, Any?> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) { JsonParser.parseString(call("/rest/v1/rpc/$function", "POST", auth, json(payload))) }

    suspend fun saveSharedCatch(auth: String?, payload: Map<String, Any?>): JsonElement = rpc(auth, "save_shared_catch", payload)

    /**
     * set_controls and set_config are not in call()'s shared set, so each of these setters always
     * sends its own request.
     */
    suspend fun setAllAdsDisabled(auth: String?, value: Boolean) { v12(auth, "set_controls", mapOf("all_ads_disabled" to value)) }

    suspend fun setTestNoticeEnabled(auth: String?, value: Boolean) { v12(auth, "set_controls", mapOf("test_notice" to value)) }

    suspend fun setRequireConfirms(auth: String?, value: Boolean) { v1221(auth, "set_config", mapOf("require_catch_confirmations" to value)) }

    suspend fun featureRows(auth: String, table: String, query: Map<String, String> = emptyMap()): List<JsonObject> =
        withContext(Dispatchers.IO) { featureRowsBody(table, query, auth) }

    suspend fun featureWrite(auth: String, table: String, values: Map<String, Any?>, id: String? = null): Unit =
        withContext(Dispatchers.IO) { featureWriteBody(table, id, auth, values) }

    /**
     * single() throws unless exactly one settings row with id 1 comes back.
     */
    suspend fun navigationHidden134(auth: String) = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_runtime_settings", auth = auth, query = mapOf("select" to "id,hide_catalog", "id" to "eq.1"))).single().asJsonObject.flag("hide_catalog")
    }

    /**
     * A missing settings row fails with a user message.
     */
    suspend fun runtimeSettings(auth: String): RuntimeSettings = withContext(Dispatchers.IO) {
        array(call("/rest/v1/rd_runtime_settings", auth = auth, query = mapOf("id" to "eq.1")))
            .apply { require(size() == 1) { "Nastavitve povezave niso dosegljive" } }[0]
            .let { gson.fromJson(it, RuntimeSettings::class.java) }
    }

    /**
     * The admin check comes first, then the home URL is validated only when it is set; the PATCH
     * must report exactly one changed row.
     */
    suspend fun updateSettings(auth: String, settings: RuntimeSettings) = withContext(Dispatchers.IO) {
        require(isAdmin(auth)) { "Samo skrbnik lahko spreminja povezavo" }
        if (settings.home_api_url.isNotBlank()) validateHomeUrl(settings.home_api_url)
        require(array(call("/rest/v1/rd_runtime_settings", "PATCH", auth, json(settings), mapOf("id" to "eq.1"), true)).size() == 1) { "Sprememba povezave ni dovoljena" }
    }

    /**
     * In home mode the URL is validated, which throws on a bad value, and HomeApi is handed this
     * object's backend client; any other mode returns this object.
     */
    fun routed(settings: RuntimeSettings): Api = if (settings.backend_mode == "home") {
        validateHomeUrl(settings.home_api_url)
        HomeApi(this, settings.home_api_url, client)
    } else this

    // Checks that the home server is a compatible build and accepts this user's login.
    suspend fun testHome(auth: String, url: String) = withContext(Dispatchers.IO) {
        // The order is URL rules, then /health reporting the expected mode, then /me with the
        // caller's header, which the interceptor may swap for the session token, returning the
        // same id as identity().
        validateHomeUrl(url)
        val base = url.trimEnd('/')
        val health = client.newCall(Request.Builder().url("$base/health").build()).execute().use {
            require(it.isSuccessful) { "Strežnik ni dosegljiv" }
            gson.fromJson(it.body!!.string(), JsonObject::class.java)
        }
        require(health["mode"]?.asString == "supabase-direct-home") { "Strežnik potrebuje združljivo različico Ribiškega dnevnika" }
        val me = client.newCall(Request.Builder().url("$base/me").header("Authorization", auth).build()).execute().use {
            require(it.isSuccessful) { "Strežnik ne potrdi prijave" }
            gson.fromJson(it.body!!.string(), JsonObject::class.java)
        }
        require(me["id"]?.asString == identity(auth)) { "Strežnik je povezan z drugim projektom" }
    }

    /**
     * toHttpUrl throws IllegalArgumentException for an unparseable value. The rest requires HTTPS
     * with no user name, password, query or fragment, so an address ending in ?x=1 is refused.
     */
    private fun validateHomeUrl(value: String) {
        val base = value.toHttpUrl()
        require(
            base.isHttps &&
                base.username.isEmpty() &&
                base.password.isEmpty() &&
                base.query == null &&
                base.fragment == null,
        ) {
            "Vnesi HTTPS naslov brez gesel in parametrov"
        }
    }
}
