/*
 * Runs geofence registration as background work, holding a shared lock so it cannot overlap
 * another fence update. On failure it stores a status message and asks WorkManager to retry.
 */
package si.fenvania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WaterFenceWorker1224(c: Context, p: WorkerParameters): CoroutineWorker(c,p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // NonCancellable lets a remove-then-add sequence that has already started run to its
            // end even if the work is stopped, so the fences are not left half replaced.
            fenceUpdateLock1224.withLock { withContext(NonCancellable) { WaterGeofences1224.register(applicationContext) } }
            // The catch below rethrows cancellation so that WorkManager sees the stop. Any other
            // exception writes geo-status and returns retry.
            Result.success()
        } catch (error: CancellationException) { throw error } catch (_: Exception) { Notices1224.prefs(applicationContext).edit().putString("geo-status","Spremljanja ni mogoče vključiti. Preveri dovoljenja za lokacijo.").apply(); Result.retry() }
    }
}
