/*
 * Sends the supervisor the day's update through AlertSender while the cooling-off period is in its
 * REFLECTION or FINAL stage, naming the stage and the whole days left in it.
 */
package com.gartabex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SupervisorUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val stage = CooldownManager.getStage(applicationContext)
        if (stage == CooldownManager.Stage.REFLECTION || stage == CooldownManager.Stage.FINAL) {
            val dayMillis = TimeUnit.DAYS.toMillis(1)
            val daysLeft = (CooldownManager.remainingMillisInStage(applicationContext) + dayMillis - 1) / dayMillis
            AlertSender.sendAlert(
                applicationContext,
                "daily_update_${stage.name.lowercase()}_${daysLeft}_days_left"
            )
        }
        return Result.success()
    }
}
