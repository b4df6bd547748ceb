package si.fenvania.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runGuarded(
    block: suspend () -> Unit,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        setStatus(status, "")
        block()
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing up as a status message.
        throw cause
    } catch (cause: Exception) {
        setStatus(status, cause.message ?: "")
    } finally {
        // Busy clears on success, failure and cancellation alike.
        setBusy(busy, false)
    }
}
