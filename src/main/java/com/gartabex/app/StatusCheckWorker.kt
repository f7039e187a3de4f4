/*
 * Runs TrialStatusManager.checkStatus as background WorkManager work, succeeding when it returns
 * and retrying when it throws.
 */
package com.gartabex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class StatusCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        TrialStatusManager.checkStatus(applicationContext)
        Result.success()
    } catch (e: Exception) {
        // Any exception makes WorkManager reschedule this work with backoff instead of marking it
        // failed.
        Result.retry()
    }
}
