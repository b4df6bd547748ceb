package si.fenvania.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody

class SupabaseApi(
    internal val base: String = "https://supabase-project.example",
    private val publishableKey: String = "YOUR_SUPABASE_PUBLISHABLE_KEY",
    internal val weatherEndpoint: String = "https://api.open-meteo.com/v1/forecast"
) : Api {
    internal var localContext: Context? = null
    private var owner: String? = null
    internal var storageReady: Boolean = false
    /**
     * Emitters never suspend; a slow collector loses the oldest progress events.
     */
    internal val photoUploads134 = MutableSharedFlow<PhotoUploadProgress134>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    internal val gson = Gson()
    internal val jsonType = "application/json".toMediaType()
    private val session = SessionAuthenticator(base, publishableKey)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .authenticator(session)
        .addInterceptor { chain ->
            val request = chain.request()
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
     * This client has no authenticator or token interceptor, so the session token is never sent to
     * outside services.
     */
    private val external = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(8L, TimeUnit.SECONDS)
        .callTimeout(12L, TimeUnit.SECONDS)
        .build()
    internal val syncing = AtomicBoolean(false)
    private val readJobs1224 = ConcurrentHashMap<String, CompletableFuture<String>>()
    private val catchCapabilities134 = ConcurrentHashMap<String, Boolean>()
    private val tripEditCapabilities134 = ConcurrentHashMap<String, Boolean>()
    private val species1221 = ExpiringCache<String, JsonObject>(250, 86_400_000L)
    internal val catchSaves1224 = ConcurrentHashMap<String, CompletableFuture<Map<String, Int>>>()

    fun configureOffline(ownerId: String) {
        // Throws on a non-UUID id and stores the canonical lowercase form.
        owner = UUID.fromString(ownerId).toString()
    }

    fun configureLocal(context: Context) {
        localContext = context.applicationContext
    }

    suspend fun takeRecordNotices134(auth: String?): Int = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).takeRecordNotices() } ?: 0
    }

    suspend fun lastJournalSync(auth: String?): String? = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).lastSynced() }
    }

    suspend fun pendingEntries(auth: String?): List<JsonObject> = withContext(Dispatchers.IO) {
        localContext?.let { JournalOutbox(it, identity(auth)).rows() } ?: emptyList()
    }

    suspend fun syncPending(auth: String?) {
        withContext(Dispatchers.IO) {
            val context = localContext ?: return@withContext
            // Only one sync runs at a time. A concurrent call returns at once without waiting.
            if (!syncing.compareAndSet(false, true)) return@withContext
            try {
                JournalOutbox(context, identity(auth)).sync(this@SupabaseApi, auth)
            } finally {
                syncing.set(false)
            }
        }
    }

    suspend fun waterSources134(auth: String?, action: String, payload: Map<String, String>): JsonObject =
        withContext(Dispatchers.IO) {
            gson.fromJson(
                call("/functions/v1/water-sources134", "POST", auth, json(payload + mapOf("action" to action))),
                JsonObject::class.java
            )
        }

    private fun call(
        path: String,
        method: String = "GET",
        auth: String? = null,
        body: RequestBody? = null,
        query: Map<String, String> = emptyMap(),
        representation: Boolean = false
    ): String {
        // The body is read only for these POST endpoints, to find their action and build the
        // sharing key.
        val payload = if (method == "POST" && (path.startsWith("/rest/v1/rpc/rd_v12") ||
                path == "/rest/v1/rpc/rd_catch134" ||
                path == "/rest/v1/rpc/rd_trip_edit134" ||
                path in listOf("/functions/v1/arso-fishing-times-1224", "/functions/v1/water-species") ||
                path.startsWith("/storage/v1/object/sign/")) && body != null
        ) bodyText(body) else null
        val action = payload?.let {
            // A body that isn't a JSON object yields an empty action, which is never shared.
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
        // All GET requests and shared POST requests are coalesced. Once 128 keys are in flight,
        // requests bypass sharing so the map cannot grow without bound.
        if (method != "GET" && !shared || readJobs1224.size >= 128) {
            return networkCall1224(path, method, auth, body, query, representation)
        }
        // Concurrent callers with the same token, path, query order-independent and body share one
        // network call; a different token never reuses another user's response.
        val key = "${auth ?: "public"}|$path|${query.toSortedMap()}|${payload ?: ""}"
        val job = CompletableFuture<String>()
        // If a call with this key is already running, wait for it instead of sending a duplicate.
        // Its failure is unwrapped so waiters see the same exception as the caller that made the
        // request.
        readJobs1224.putIfAbsent(key, job)?.let { running ->
            try {
                return running.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
        try {
            val text = networkCall1224(path, method, auth, body, query, representation)
            job.complete(text)
            return text
        } catch (e: Throwable) {
            job.completeExceptionally(e)
            throw e
        } finally {
            // Removes only this call's own future, so the next identical request starts a fresh
            // call instead of reusing a finished one.
            readJobs1224.remove(key, job)
        }
    }
}
