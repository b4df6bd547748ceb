/*
 * Runs one background job by passing its input data to deliverSolar1224, then reports success.
 */
package si.fenvania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SolarNoticeWorker1224(c: Context, p: WorkerParameters) :
    CoroutineWorker(c, p) {
    override suspend fun doWork(): Result { deliverSolar1224(applicationContext, inputData); return Result.success() }
}
