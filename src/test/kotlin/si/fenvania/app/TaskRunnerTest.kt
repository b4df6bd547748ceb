/*
 * Exercises task, which runs a suspend block in a scope, guards it with a busy flag and reports
 * into a status state. A TestScope runs nothing until runCurrent, so the tests can read the flags
 * between the call and the block's run. The cases are a second call dropped while busy, status
 * cleared on start, an exception's message landing in status, and cancellation leaving status
 * empty and busy false.
 */
package si.fenvania.app

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Compose's Android runtime behind mutableStateOf reads android.os.Build.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    @Test
    fun secondCallWhileBusyIsDroppedAndBusyClearsAfterwards() {
        val scope = TestScope()
        val busy = mutableStateOf(false)
        val status = mutableStateOf("stara napaka")
        val gate = CompletableDeferred<Unit>()
        // Counts how many blocks actually ran.
        var runs = 0
        task(scope, busy, status) { runs++; gate.await() }
        // busy is set before the coroutine starts.
        assertTrue(busy.value)
        task(scope, busy, status) { runs++ }
        scope.runCurrent()
        assertEquals(1, runs)
        // The old text is cleared once the task runs.
        assertEquals("", status.value)
        gate.complete(Unit)
        scope.runCurrent()
        assertFalse(busy.value)
    }

    @Test
    fun failureMessageGoesToStatusAndCancellationDoesNot() {
        val scope = TestScope()
        val busy = mutableStateOf(false)
        // A nullable status, as some screens keep it, is accepted too.
        val status = mutableStateOf<String?>(null)
        task(scope, busy, status) { error("Shranjevanje ni uspelo.") }
        scope.runCurrent()
        assertEquals("Shranjevanje ni uspelo.", status.value)
        assertFalse(busy.value)

        // The block never completes, so only cancelling the scope ends it.
        task(scope, busy, status) { CompletableDeferred<Unit>().await() }
        scope.runCurrent()
        scope.cancel()
        scope.runCurrent()
        assertEquals("", status.value)
        assertFalse(busy.value)
    }
}
