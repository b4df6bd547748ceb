/*
 * Asks the API to send a password reset link for the user whose id is read from u, then sets a
 * confirmation status.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun sendPasswordResetLink(
    api: SupabaseApi,
    auth: String,
    u: JsonObject,
    status: MutableState<String>
) {
    api.sendPasswordReset(auth, str(u, "id"))
    status.value = "Povezava je poslana na registrirani e-poštni naslov."
}
