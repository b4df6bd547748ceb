// Stands for Supabase Auth (/auth/v1): signup (with user metadata; a session at once, or a confirmation mail when
// the seed turns autoconfirm off), token (password and refresh_token grants, refresh tokens rotate and are spent
// once), user (GET; PUT a new password), recover (a recovery mail) and logout. Tokens are opaque random strings.
package si.fenvania.stubs.supabase

import com.google.gson.JsonObject
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.jsonReply

internal class Auth(private val project: Project) {
    fun handle(call: Call): MockResponse = when (call.method to call.url.pathSegments.drop(2).joinToString("/")) {
        "POST" to "signup" -> signup(call)
        "POST" to "token" -> token(call)
        "GET" to "user" -> call.user?.let { jsonReply(200, project.userJson(it)) } ?: noSession()
        "PUT" to "user" -> updateUser(call)
        "POST" to "recover" -> recover(call)
        "POST" to "logout" -> logout(call)
        else -> error(404, "not_found", "Not Found")
    }

    private fun signup(call: Call): MockResponse {
        val body = call.jsonObject() ?: return badJson()
        val email = body.text("email")?.trim()?.lowercase()
        val password = body.text("password").orEmpty()
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            return error(400, "validation_failed", "Unable to validate email address: invalid format")
        }
        if (password.length < 6) return weakPassword()
        if (project.users.any { it.email == email }) return error(422, "user_already_exists", "User already registered")
        val user = User(
            UUID.randomUUID().toString(), email, password, if (project.autoconfirm) Project.now() else null,
            body.getAsJsonObject("data")?.deepCopy() ?: JsonObject(), Project.now(),
        )
        project.users += user
        if (project.autoconfirm) return jsonReply(200, project.issue(Session(user)))
        project.mail(email, "signup", call.url.queryParameter("redirect_to"))
        return jsonReply(200, project.userJson(user).apply { addProperty("confirmation_sent_at", Project.now()) })
    }

    private fun token(call: Call): MockResponse {
        val body = call.jsonObject() ?: return badJson()
        return when (call.url.queryParameter("grant_type")) {
            "password" -> {
                val email = body.text("email")?.trim()?.lowercase()
                val user = project.users.firstOrNull { it.email == email && it.password == body.text("password") }
                    ?: return error(400, "invalid_credentials", "Invalid login credentials")
                if (user.confirmedAt == null) return error(400, "email_not_confirmed", "Email not confirmed")
                jsonReply(200, project.issue(Session(user)))
            }
            "refresh_token" -> {
                val refresh = body.text("refresh_token").orEmpty()
                // A spent refresh token is refused here at once, and the session's other tokens
                // stay live. Supabase Auth instead accepts reuse within a short default interval
                // and ends the session on a later reuse.
                if (refresh in project.spentRefreshTokens) {
                    return error(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
                }
                val session = project.refreshTokens.remove(refresh)
                    ?: return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                project.spentRefreshTokens += refresh
                jsonReply(200, project.issue(session))
            }
            else -> error(400, "validation_failed", "unsupported_grant_type")
        }
    }

    private fun updateUser(call: Call): MockResponse {
        val user = call.user ?: return noSession()
        val body = call.jsonObject() ?: return badJson()
        // Only password is applied here; email and data in the body are ignored. Supabase Auth
        // also changes the address, after confirmation, and merges data into user_metadata.
        body.text("password")?.let { password ->
            if (password.length < 6) return weakPassword()
            if (password == user.password) {
                return error(422, "same_password", "New password should be different from the old password.")
            }
            user.password = password
        }
        return jsonReply(200, project.userJson(user))
    }

    /** Answers alike whether or not the address has an account, so that it does not tell; mails only to an account. */
    private fun recover(call: Call): MockResponse {
        val body = call.jsonObject() ?: return badJson()
        val email = body.text("email")?.trim()?.lowercase()
            ?: return error(400, "validation_failed", "To send a recovery email, you need to provide the email address")
        if (project.users.any { it.email == email }) project.mail(email, "recovery", call.url.queryParameter("redirect_to"))
        return jsonReply(200, JsonObject())
    }

    /** scope=local ends this sign-in; global (the default) and others end the user's other sign-ins as well or only. */
    private fun logout(call: Call): MockResponse {
        val session = call.accessToken?.let(project::sessionOf) ?: return noSession()
        val scope = call.url.queryParameter("scope") ?: "global"
        val sessions = (project.accessTokens.values.map { it.session } + project.refreshTokens.values)
            .filter { it.user == session.user }.toSet()
        // Ended access tokens stop working here at once. Supabase access tokens are JWTs and stay
        // valid until they expire.
        when (scope) {
            "local" -> project.endSession(session)
            "others" -> (sessions - session).forEach(project::endSession)
            else -> sessions.forEach(project::endSession)
        }
        return MockResponse().setResponseCode(204)
    }

    private fun noSession() = error(401, "no_authorization", "This endpoint requires a valid Bearer token")

    private fun badJson() = error(400, "bad_json", "Could not parse request body as JSON")

    private fun weakPassword() = error(422, "weak_password", "Password should be at least 6 characters.")

    private fun error(status: Int, code: String, message: String): MockResponse = jsonReply(status, JsonObject().apply {
        addProperty("code", status)
        addProperty("error_code", code)
        addProperty("msg", message)
    })
}
