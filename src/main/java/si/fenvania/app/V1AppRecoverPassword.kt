/*
 * Asks the SupabaseApi in direct to send a password-reset link for the entered email. The outcome
 * is written to status, and busy is true while the request runs.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

class V1AppRecoverPassword(
    private val busy: MutableState<Boolean>,
    private val direct: MutableState<SupabaseApi>,
    private val email: MutableState<String>,
    private val status: MutableState<String>,
) {
    /**
     * This is a suspend function, so it must be called from a coroutine.
     */
    suspend fun run() {
        busy.value = true
        try {
            direct.value.recoverPassword(email.value)
            // The same success text is shown whether or not the address exists.
            status.value =
                "Če je naslov registriran, boš prejel povezavo za novo geslo. Preveri tudi neželeno pošto."
        } catch (error: Exception) {
            status.value =
                "${tr("Povezave ni mogoče poslati")}: ${tr(error.message.orEmpty())}"
        } finally {
            // Runs on every exit path, so busy is always reset.
            busy.value = false
        }
    }
}
