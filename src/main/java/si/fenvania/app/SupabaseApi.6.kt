package si.fenvania.app

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

/**
 * Backend exchange through Supabase Auth and PostgREST.
 */
class SupabaseApi : Api {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    private val session = SessionAuthenticator()
    private var localContext: Context? = null
    private var owner: String? = null

    suspend fun sharedPhotoUrl(auth: String, path: String, bucket: String): String =
        withContext(Dispatchers.IO) {
            // expiresIn is in seconds, so the signed link stays valid for one hour.
            gson.fromJson(
                call("/storage/v1/object/sign/$bucket/$path", "POST", auth, json(mapOf("expiresIn" to 3600))),
                JsonObject::class.java
            ).get("signedURL").asString
        }

    private fun json(value: Any?) = gson.toJson(value).toRequestBody(jsonType)
    private fun array(value: String) = gson.fromJson(value, JsonArray::class.java)

    private fun bodyText(body: RequestBody): String {
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }

    private fun identity(auth: String): String {
        // The cached id is reused for every later call until token() clears it, so the auth
        // argument is ignored once an id is cached.
        owner?.let { return it }
        val response = call(path = "/auth/v1/user", auth = auth)
        // Parsing through UUID rejects an id that is not a UUID and writes it in lowercase
        // hyphenated form.
        val id = UUID.fromString(gson.fromJson(response, JsonObject::class.java).get("id").asString).toString()
        owner = id
        return id
    }

    private fun token(value: String): Token {
        val result = gson.fromJson(value, Token::class.java)
        session.accessToken = result.access_token
        session.refreshToken = result.refresh_token
        // The rotation callback runs only when the response carries a refresh token.
        result.refresh_token?.let { session.onRotated?.invoke(it) }
        // Clears the cached id so the next identity() call looks up the account behind the new
        // tokens.
        owner = null
        return result
    }

    suspend fun signOut(auth: String) {
        withContext(Dispatchers.IO) {
            call(
                "/auth/v1/logout", "POST", auth,
                json(emptyMap<String, String>()), mapOf("scope" to "local")
            )
        }
    }

    fun rememberRotation(callback: (String) -> Unit) {
        session.onRotated = callback
    }

    suspend fun restore(refresh: String): Token = withContext(Dispatchers.IO) {
        token(
            call("/auth/v1/token", "POST", body = json(mapOf("refresh_token" to refresh)),
                query = mapOf("grant_type" to "refresh_token"))
        )
    }

    override suspend fun register(credentials: Credentials) = withContext(Dispatchers.IO) {
        token(call("/auth/v1/signup", "POST", null,
            json(mapOf("email" to credentials.email, "password" to credentials.password)), editable = false))
    }

    override suspend fun login(credentials: Credentials) = withContext(Dispatchers.IO) {
        token(call("/auth/v1/token", "POST",
            body = json(mapOf("email" to credentials.email, "password" to credentials.password)),
            query = mapOf("grant_type" to "password")))
    }

    override suspend fun lakes(auth: String) = withContext(Dispatchers.IO) {
        val file = localContext?.let { File(it.filesDir, "journal-waters.json") }
        // Falls back to the last saved copy when the request or the save fails.
        val text = try {
            val remote = call("/rest/v1/rd_waters", auth = auth, query = mapOf(
                "select" to "id,name,catalog_url", "order" to "name", "catalog_url" to "not.is.null",
                "limit" to "1000",
            ))
            if (file != null) {
                val atomic = AtomicFile(file)
                val stream = atomic.startWrite()
                try {
                    stream.write(remote.toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(stream)
                } catch (e: Exception) {
                    // Discards the partial write so the previously saved copy stays readable for
                    // the fallback.
                    atomic.failWrite(stream)
                    throw e
                }
            }
            remote
        } catch (e: Exception) {
            // Without a saved copy the original request error is rethrown. If only the save
            // failed, the older saved copy is returned instead of the fresh response.
            if (file == null || !file.isFile) throw e
            file.readText()
        }
        array(text).map { gson.fromJson(it, Lake::class.java) }
    }

    override suspend fun addLake(auth: String, map: Map<String, String>) =
        withContext(Dispatchers.IO) { gson.fromJson(
            call("/rest/v1/rpc/rd_get_or_create_water", "POST", auth, json(map)), Lake::class.java) }

    override suspend fun catches(auth: String) = withContext(Dispatchers.IO) {
        val enhancedFields = catchFields134(auth)
        // Keep requesting full pages until a short page is returned.
        var offset = 0
        buildList {
            while (true) {
                val pageLength = 500
                // The bait, fishing_method and revision134 columns are requested only when
                // catchFields134 reports them available.
                val page = array(call("/rest/v1/rd_catches", auth = auth, query = mapOf(
                    "select" to "id,lake_id,lake:lake_name,caught_at,weight_kg,length_cm,photo_path,thumbnail_path," +
                        "temperature_c,humidity_pct,pressure_hpa,weather_code,session_id,fish_species," +
                        "publication_policy,share_exact_location,photo_sha256,fish_name,specimen_id" +
                        if (enhancedFields) ",bait,fishing_method,revision134" else "",
                    "order" to "caught_at.desc,id.desc",
                    "limit" to pageLength.toString(),
                    "offset" to offset.toString()))).map { gson.fromJson(it, CatchItem::class.java) }
                addAll(page)
                // A full page may be followed by an empty one. For example, 1000 rows take
                // requests at offsets 0, 500 and 1000.
                if (page.size < pageLength) break
                offset += pageLength
            }
        }
    }

    override suspend fun specimens(auth: String, lakeId: Int) =
        withContext(Dispatchers.IO) { array(call("/rest/v1/rd_specimens", auth = auth,
            query = mapOf("select" to "id,name", "lake_id" to "eq.$lakeId", "order" to "name")))
            .map { gson.fromJson(it, ManualSpecimen::class.java) } }

}
