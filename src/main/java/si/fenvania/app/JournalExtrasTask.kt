package si.fenvania.app

import androidx.compose.runtime.MutableState

/**
 * Caller sets busy; it is cleared here even when block throws.
 */
suspend fun runSaveTask(block: suspend () -> Unit, status: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        status.value = "Shranjujem …"
        block()
        status.value = "Shranjeno."
    } catch (error: Exception) {
        status.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
