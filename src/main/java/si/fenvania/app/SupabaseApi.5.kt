package si.fenvania.app

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call switches to Dispatchers.IO, so the blocking requests never run on the caller's thread.
 */
internal class SupabaseApi : Api {
    private val gson = Gson()

    // Fishing times for a location; without a date, today in the fishing zone is used.
    suspend fun daylight(auth: String, latitude: Double, longitude: Double, date: String?): JsonObject = withContext(Dispatchers.IO) { gson.fromJson(call("/functions/v1/arso-fishing-times-1224", "POST", auth, json(mapOf("latitude" to latitude, "longitude" to longitude, "date" to (date ?: LocalDate.now(fishingZone).toString())))), JsonObject::class.java) }

    suspend fun accountEmail(auth: String): String = withContext(Dispatchers.IO) { gson.fromJson(call("/auth/v1/user", auth = auth), JsonObject::class.java).get("email").asString }

    suspend fun nickname(auth: String): String = withContext(Dispatchers.IO) {
        // With no profile row this returns an empty string rather than failing.
        array(call("/rest/v1/rd_profiles", auth = auth, query = mapOf("select" to "nickname", "limit" to "1"))).firstOrNull()?.asJsonObject?.get("nickname")?.asString.orEmpty()
    }

    suspend fun saveNickname(auth: String, value: String) { withContext(Dispatchers.IO) { saveNicknameBlock(value, this@SupabaseApi, auth) } }

    suspend fun changePassword(auth: String, current: String, password: String, repeat: String) { withContext(Dispatchers.IO) {
        // Rules are checked before any password network call, so a mismatch or short password
        // never reaches sign-in; administrators are refused first.
        require(!isAdmin(auth)) { "Administrator spremeni geslo samo prek povezave iz e-pošte." }
        require(password == repeat) { "Gesli se ne ujemata." }
        // Bounds are inclusive: 8 and 128 characters pass, 7 or 129 fail.
        require(current.isNotEmpty() && password.length in 8..128) { "Vnesi trenutno geslo in novo geslo z najmanj 8 znaki." }
        // Sign in again with the current password and make sure it is the same account before changing it.
        val user = gson.fromJson(call("/auth/v1/user", auth = auth), JsonObject::class.java)
        val credentialToken = call("/auth/v1/token", "POST", body = json(mapOf("email" to user.get("email").asString, "password" to current)), query = mapOf("grant_type" to "password"))
        require(
            gson.fromJson(credentialToken, JsonObject::class.java).get("user").asJsonObject
                .get("id").asString == user.get("id").asString,
        ) { "Ponovno preverjanje računa ni uspelo." }
        // The change runs under the token just issued for the current password, not the caller's
        // auth, so it only succeeds if that password was correct.
        val freshToken = token(credentialToken)
        call("/auth/v1/user", "PUT", "Bearer ${freshToken.access_token}", json(mapOf("password" to password)))
        Unit
    } }

    /**
     * The email is trimmed so stray spaces from input don't alter the address.
     */
    suspend fun recoverPassword(email: String) { withContext(Dispatchers.IO) { call("/auth/v1/recover", "POST", body = json(mapOf("email" to email.trim())), query = mapOf("redirect_to" to "https://app.example/")); Unit } }
    suspend fun sendPasswordReset(auth: String, userId: String) { withContext(Dispatchers.IO) { sendPasswordResetBlock(userId, this@SupabaseApi, auth) } }

    suspend fun v12(auth: String, action: String, payload: Map<String, Any?> = emptyMap()): JsonElement = withContext(Dispatchers.IO) { gson.fromJson(call("/rest/v1/rpc/rd_v12", "POST", auth, json(mapOf("action" to action, "payload" to payload))), JsonElement::class.java) }

    suspend fun uploadMedia(auth: String, bytes: ByteArray): String =
        withContext(Dispatchers.IO) { uploadMediaBlock(bytes, this@SupabaseApi, auth) }

}
