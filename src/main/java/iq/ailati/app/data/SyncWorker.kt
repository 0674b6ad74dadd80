package iq.ailati.app.data

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background sync: the pending uploads first, then the catalog. A failure retries later. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Nothing to sync for a device that is not signed in.
        if (Repo.prefs.token == null) return Result.success()
        val uploaded = Repo.uploadPending()
        val synced = runCatching { Repo.syncCatalog() }.isSuccess
        return if (uploaded && synced) Result.success() else Result.retry()
    }

    companion object {
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        private fun work(ctx: Context): WorkManager {
            // The manifest does not merge WorkManager's startup provider, so it is started here.
            if (!WorkManager.isInitialized()) WorkManager.initialize(ctx.applicationContext, Configuration.Builder().build())
            return WorkManager.getInstance(ctx)
        }

        /** Every 6 hours while online; an existing schedule is kept. */
        fun schedule(ctx: Context) {
            work(ctx).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS).setConstraints(online).build())
        }

        /** Once, as soon as online; a sync already waiting or running is kept. */
        fun now(ctx: Context) {
            work(ctx).enqueueUniqueWork("sync_now", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(online).build())
        }
    }
}
