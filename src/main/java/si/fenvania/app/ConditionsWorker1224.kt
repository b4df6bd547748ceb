/*
 * Runs the conditions check as WorkManager work on the IO dispatcher and asks for a retry when it
 * returns false.
 */
package si.fenvania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class ConditionsWorker1224(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Redirects are not followed, so any redirect response fails the read.
        val client = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).followRedirects(false).build()
        if (checkConditions1224(applicationContext, client)) Result.success() else Result.retry()
    }
}
