/*
 * Enqueues cloud sync work with WorkManager as a 12-hour periodic job plus a one-time job that can
 * run before the first period has passed. Both jobs require a connected network and back off
 * exponentially from 30 seconds when retried. cancel removes both by their unique names.
 */
package com.drarovio.tv.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object CloudSyncScheduler {
    private const val UNIQUE_NAME = "drarovio-cloud-sync"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequestBuilder<CloudSyncWorker>(12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        val workManager = WorkManager.getInstance(context.applicationContext)
        // KEEP leaves an already-enqueued periodic job with this name untouched, so calling
        // schedule again does not restart its 12-hour interval.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )

        val oneTime = OneTimeWorkRequestBuilder<CloudSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Under its own derived name, KEEP skips enqueueing while an earlier initial job is still
        // pending or running, but allows a new one once that job has finished.
        workManager.enqueueUniqueWork(
            "$UNIQUE_NAME-initial",
            ExistingWorkPolicy.KEEP,
            oneTime
        )
    }

    /**
     * The periodic and initial jobs are separate unique works, so each name has to be cancelled.
     */
    fun cancel(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.cancelUniqueWork(UNIQUE_NAME)
        workManager.cancelUniqueWork("$UNIQUE_NAME-initial")
    }
}
