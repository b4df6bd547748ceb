/*
 * Schedules one background run through WorkManager. schedule enqueues a single named request that
 * needs a network. WorkManager later runs doWork, which gets an api and auth pair, prepares the
 * api with the application context, and then sends what is pending.
 */
package si.fenvania.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * Sends the journal outbox in the background with the remembered session, once a network is up.
 */
class JournalSyncWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        // With no session to restore there is nothing to send, so the work reports success and
        // WorkManager does not retry it.
        val (api, auth) = NoticeSession1224.service(applicationContext) ?: return Result.success()
        api.configureLocal(applicationContext)
        api.syncPending(auth)
        return Result.success()
    }

    companion object {
        fun schedule(c: Context) {
            WorkManager.getInstance(c).enqueueUniqueWork("rd-journal-sync", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<JournalSyncWorker>().setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        }
    }
}
