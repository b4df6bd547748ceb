/*
 * Checks and stores new runtime settings, then adopts them locally and rebuilds the routed API
 * from them. If the check or the update call fails, the local settings and API are left unchanged.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

suspend fun saveAdminSettings(next: RuntimeSettings, busyState: MutableState<Boolean>, adminStatusState: MutableState<String>, directState: MutableState<SupabaseApi>, tokenState: MutableState<String?>, settingsState: MutableState<RuntimeSettings>, apiState: MutableState<Api?>) {
    busyState.value = true
    adminStatusState.value = ""
    try {
        // The home backend must be reachable before switching to it
        if (next.backend_mode == "home") {
            directState.value.testHome("Bearer ${tokenState.value}", next.home_api_url)
        }
        directState.value.updateSettings("Bearer ${tokenState.value}", next)
        settingsState.value = next
        // This is built from next only after the server accepted it, so routing matches the stored
        // settings.
        apiState.value = directState.value.routed(next)
        adminStatusState.value = "Nastavitve so shranjene. Za druge uporabnike veljajo po naslednji prijavi."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        adminStatusState.value = "Shranjevanje ni uspelo: ${error.message}"
    } finally {
        busyState.value = false
    }
}
