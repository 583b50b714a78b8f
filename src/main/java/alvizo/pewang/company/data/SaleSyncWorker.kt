package alvizo.pewang.company.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import alvizo.pewang.company.AlvizoApp

/**
 * Replays what was queued offline: sales first, then catalog operations. A failed run is retried
 * by WorkManager.
 */
class SaleSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = runCatching {
        val container = (applicationContext as AlvizoApp).container
        container.sales.retryQueued(container.confirmApp, container.confirmPrefs.load())
        container.catalog.retryQueuedOps()
    }.fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })

    companion object {
        private const val WORK_NOW = "sale-sync"
        private const val WORK_RESUME = "sale-sync-resume"

        /** One run as soon as possible; a run already waiting is kept. */
        fun enqueueNow(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NOW,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<SaleSyncWorker>().build(),
            )
        }

        /** One run once a network is connected again. */
        fun enqueueConnectivityResume(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_RESUME,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<SaleSyncWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
