/*
 * Runs suspend blocks while reporting through Compose states. task returns early while busy is
 * true, otherwise sets it and launches runGuarded, whose finally clears busy again once the block
 * ends, fails or is cancelled. runSaveTask writes its own start and finish texts.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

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

fun task(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<in String>, block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    scope.launch { runGuarded(block, status, busy) }
}

internal suspend fun runGuarded(
    block: suspend () -> Unit,
    status: MutableState<in String>,
    busy: MutableState<Boolean>,
) {
    try {
        status.value = ""
        block()
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of showing its
        // message as status.
        throw cause
    } catch (cause: Exception) {
        status.value = cause.message ?: ""
    } finally {
        busy.value = false
    }
}
