/*
 * Runs one sync per periodic WorkManager run. It reads the server URL and API key from
 * HealthSyncPrefs, builds an HTTP client and a HealthSyncManager seeded with the stored
 * timestamps, and runs performSync under a 180-second limit. A run with no report errors stores
 * new timestamps and the report JSON. A timeout, report errors or any other exception instead
 * store a status, post a notification and ask for a retry. Missing settings or an unavailable
 * Health Connect end the run as a success, so it is not retried. The companion's schedule and
 * cancel manage one unique periodic job by name.
 */
package fr.quadavel.heimdall.app.health

import android.app.NotificationManager
import android.content.Context
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import fr.quadavel.heimdall.app.R

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.OkHttpClient
import okhttp3.Protocol

private const val TAG = "HealthSyncWorker"
private const val NOTIFICATION_ID = 43

/**
 * CoroutineWorker that runs incremental health data sync on a configurable schedule.
 * Reads SharedPreferences directly to find API key and server URL.
 *
 * Error handling:
 * - Notification on failure
 * - Retry with exponential backoff (configured in [schedule])
 * - Detailed status saved to [HealthSyncPrefs]
 */
class HealthSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = HealthSyncPrefs(applicationContext)

        val apiKey = prefs.apiKey
        val serverUrl = prefs.serverUrl

        // Returning success rather than retry keeps the periodic schedule without backoff until
        // the settings arrive.
        if (apiKey.isBlank() || serverUrl.isBlank()) {
            Log.d(TAG, "Skipping sync: API key or server URL not configured")
            return Result.success()
        }

        if (!HealthConnectReader.isAvailable(applicationContext)) {
            Log.w(TAG, "Skipping sync: Health Connect not available")
            return Result.success()
        }

        return try {
            // Force HTTP/1.1 for the sync uploads.
            val httpClient = OkHttpClient.Builder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            val manager = HealthSyncManager(
                context = applicationContext,
                serverUrl = serverUrl,
                apiKey = apiKey,
                httpClient = httpClient,
            )
            // Without this call the manager would treat every run as a full resync.
            manager.setTimestamps(prefs.lastSyncTimestamp, prefs.lastFullResyncTimestamp)

            // Hard timeout: abort the sync after 180s and retry later.
            val report = withTimeoutOrNull(180_000L) { manager.performSync() }
                ?: run {
                    // The return inside run exits doWork directly, so no timestamp is saved and
                    // the retry reads the same window again.
                    Log.w(TAG, "Sync timed out after 180s — will retry")
                    prefs.lastSyncStatus = """{"status":"timeout","message":"Sync exceeded 180s"}"""
                    showFailureNotification(
                        "Health sync timed out",
                        "Sync exceeded 180 seconds. Will retry automatically.",
                    )
                    return Result.retry()
                }

            // Only upload errors fail the run; read warnings do not.
            val succeeded = report.errors.isEmpty()

            if (succeeded) {
                // Timestamps move only on success, so after a failure the next run reads the same
                // window again. The full-resync stamp moves only when this run was a full one,
                // which keeps the 24-hour cycle anchored to the last full run.
                prefs.lastSyncTimestamp = System.currentTimeMillis()
                if (report.fullResync) {
                    prefs.lastFullResyncTimestamp = System.currentTimeMillis()
                }
                prefs.lastSyncStatus = report.toJson().toString()
                Result.success()
            } else {
                prefs.lastSyncStatus = report.toJson().toString()
                showFailureNotification("Health sync failed", report.errors.joinToString("; "))
                Result.retry()
            }
        } catch (e: CancellationException) {
            // The worker was stopped (cancelled or its constraints lost): no error status.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Sync worker error", e)
            // Double quotes in the message become apostrophes so the hand-built JSON stays
            // parseable; a null message turns into the text null.
            prefs.lastSyncStatus = """{"status":"error","message":"${e.message?.replace("\"", "'")}"}"""
            showFailureNotification("Health sync error", e.message ?: "Unknown error")
            Result.retry()
        }
    }

    /**
     * Posts to the "health" channel that HeimdallWebViewActivity creates. The fixed id 44
     * (NOTIFICATION_ID + 1) means each new failure replaces the previous notification. Any
     * exception is logged and dropped, so a notification problem does not change the work result.
     */
    private fun showFailureNotification(title: String, message: String) {
        try {
            val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            val notification = NotificationCompat.Builder(applicationContext, "health")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            nm.notify(NOTIFICATION_ID + 1, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to show failure notification: ${e.message}")
        }
    }

    companion object {
        private const val WORK_NAME = "heimdall_app_health_sync"
        private const val WORK_TAG = "heimdall_app_sync"

        /**
         * Schedule periodic sync. Uses ExistingPeriodicWorkPolicy.KEEP to avoid
         * resetting the timer when called again.
         */
        fun schedule(context: Context, intervalMinutes: Int = 60) {
            // WorkManager runs periodic work no more often than every 15 minutes, so smaller
            // values are raised: 5 gives 15, while 60 stays 60.
            val interval = maxOf(intervalMinutes.toLong(), 15)

            // Requires a network connection; setRequiresBatteryNotLow(false) states that a low
            // battery does not hold the run back.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .build()

            // Each retry requested by doWork waits with exponential backoff, starting at 5
            // minutes.
            val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(
                interval, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .addTag(WORK_TAG)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            Log.d(TAG, "Periodic sync scheduled every $interval min (KEEP existing)")
        }

        /** Cancel any scheduled sync. */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
