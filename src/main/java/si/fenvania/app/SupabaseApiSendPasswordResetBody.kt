/*
 * Requests a password reset for userId through an edge function, throwing first if userId is not a
 * UUID.
 */
package si.fenvania.app

import java.util.UUID

internal suspend fun SupabaseApi.sendPasswordResetBody(userId: String, auth: String) {
    UUID.fromString(userId)
    call("/functions/v1/admin-send-password-reset", "POST", auth, json(mapOf("user_id" to userId)))
}
