/*
 * Runs one cloud sync through CloudSyncEngine using USER_API_URL and the token read from
 * SecureTokenStore, and maps the outcome to a WorkManager result.
 */
package com.drarovio.tv.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.drarovio.tv.USER_API_URL
import java.util.concurrent.CancellationException

class CloudSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val endpoint = USER_API_URL
        val token = SecureTokenStore(applicationContext).read()
        // With no endpoint or token there is nothing to sync, and success ends the run without
        // queuing any retry.
        if (endpoint.isBlank() || token.isNullOrBlank()) return Result.success()
        return try {
            CloudSyncEngine.sync(applicationContext, endpoint, token)
            Result.success()
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so a stopped worker is not treated as a sync error.
            throw cancel
        } catch (exception: Exception) {
            // An auth_required status fails the run at once. Otherwise runAttemptCount starts at
            // 0, so runs 0 to 5 retry and the seventh run gives up.
            val status = SyncStatusStore.read(applicationContext)
            if (status.state == "auth_required") {
                Result.failure()
            } else if (runAttemptCount < 6) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }
}
