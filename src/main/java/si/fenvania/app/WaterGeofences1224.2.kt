/*
 * Suspends a coroutine until a Play services Task finishes, resuming normally on success or
 * throwing the task's exception.
 */
package si.fenvania.app

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

internal val fenceUpdateLock1224 = Mutex()

suspend fun Task<Void>.awaitFenceTask1224() {
    // Cancelling the waiting coroutine does not cancel the task; a later result is dropped by the
    // isActive check.
    suspendCancellableCoroutine<Unit> { continuation ->
        // Run the completion callback directly on the thread that completes the task
        addOnCompleteListener({ runnable -> runnable.run() }) { result ->
            if (!continuation.isActive) return@addOnCompleteListener
            // A failed task with a null exception still resumes with an IllegalStateException.
            if (result.isSuccessful) continuation.resume(Unit) else continuation.resumeWithException(result.exception ?: IllegalStateException("Geofence ni dosegljiv"))
        }
    }
}
