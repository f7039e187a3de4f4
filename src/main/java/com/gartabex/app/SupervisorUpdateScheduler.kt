/*
 * Schedules and cancels the daily supervisor update that runs while a cooling-off period is in
 * progress. CooldownManager starts it with the cooldown and stops it on cancel or final disable.
 */
package com.gartabex.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SupervisorUpdateScheduler {

    private const val WORK_NAME = "gartabex_supervisor_update"

    /** Queues SupervisorUpdateWorker once a day, keeping an existing schedule. */
    fun startDailyUpdates(context: Context) {
        val workRequest = PeriodicWorkRequest.Builder(
            SupervisorUpdateWorker::class.java, 1, TimeUnit.DAYS
        ).build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    fun stopDailyUpdates(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
