/*
 * Sends the legal acceptance with the bearer token, and sets the accepted flag only if that call
 * returns without throwing.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

suspend fun acceptLegal(busyState: MutableState<Boolean>, directState: MutableState<SupabaseApi>, tokenState: MutableState<String?>, legalAcceptedState: MutableState<Boolean>, statusState: MutableState<String>) {
    busyState.value = true
    try {
        directState.value.acceptLegal("Bearer ${tokenState.value}")
        legalAcceptedState.value = true
        statusState.value = ""
    } catch (e: Exception) {
        // On failure the accepted flag stays unchanged and the error message is shown.
        statusState.value = tr("Potrditve ni mogoče shraniti") + ": " +
            tr(e.message.orEmpty())
    } finally {
        busyState.value = false
    }
}
