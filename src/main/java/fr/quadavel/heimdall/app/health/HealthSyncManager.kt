/*
 * Builds one sync run: it picks a time window, reads each Health Connect category, uploads the
 * rows as JSON POSTs and fills a SyncReport with counts, warnings and errors. The window is a full
 * 30-day read when no full resync is recorded or the last one is more than 24 hours old; otherwise
 * it starts at the last sync time. setTimestamps has to be called before performSync, or both
 * stamps stay 0 and every run is a full resync. The manager never updates its own stamps; the
 * caller stores them after a successful run.
 */
package fr.quadavel.heimdall.app.health

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.Duration
import java.time.Instant

private const val TAG = "HealthSyncManager"
/**
 * Metric rows are sent at most this many per request.
 */
private const val METRICS_CHUNK = 1000
private val FULL_RESYNC_EVERY: Duration = Duration.ofHours(24)

/**
 * Reads Health Connect through [HealthConnectReader] and uploads the rows to the server's
 * /api/health endpoints, collecting what happened in a [SyncReport].
 */
class HealthSyncManager(
    context: Context,
    private val serverUrl: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
) {
    private val reader = HealthConnectReader(context)
    private var lastSync = 0L
    private var lastFullResync = 0L

    fun setTimestamps(lastSync: Long, lastFullResync: Long) {
        this.lastSync = lastSync
        this.lastFullResync = lastFullResync
    }

    // Example: a full resync 25 hours ago forces a new full one reading from now minus 30 days,
    // while one 2 hours ago with lastSync an hour ago reads from an hour ago. Daily sums always
    // cover the last 7 days, whatever the mode.
    suspend fun performSync(): SyncReport {
        val report = SyncReport()
        val now = Instant.now()
        report.fullResync = lastFullResync == 0L ||
            Duration.between(Instant.ofEpochMilli(lastFullResync), now) > FULL_RESYNC_EVERY
        val since = if (report.fullResync) now.minus(Duration.ofDays(30)) else Instant.ofEpochMilli(lastSync)

        // A failed read becomes a warning and an empty list so the other categories still sync.
        // Warnings never enter report.errors, so the worker still treats a run with only read
        // failures as a success. CancellationException is rethrown so that a timeout or a stopped
        // worker ends the run instead of being logged as a warning.
        suspend fun read(what: String, block: suspend () -> List<JSONObject>): List<JSONObject> =
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Reading $what failed", e)
                report.warnings.add("$what: ${e.message}")
                emptyList()
            }

        val metrics = read("heart_rate") { reader.readHeartRate(since) } +
            read("spo2") { reader.readSpO2(since) } +
            read("daily_sums") { reader.readSumMetricAggregates(now.minus(Duration.ofDays(7))) } +
            read("weight") { reader.readWeight(since) } +
            read("body_fat") { reader.readBodyFat(since) } +
            read("height") { reader.readHeight(since) } +
            read("bmr") { reader.readBasalMetabolicRate(since) }
        val workouts = read("workouts") { reader.readWorkouts(since) }
        val sleep = read("sleep") { reader.readSleep(since) }
        // Totals count the rows read before any upload, so they can exceed the inserted counts.
        report.metricsTotal = metrics.size
        report.workoutsTotal = workouts.size
        report.sleepTotal = sleep.size

        val metricsBreakdown = mutableMapOf<String, Pair<Int, Int>>()
        // Example: 2500 metrics go out as 1000, 1000 and 500. If the second chunk fails, the loop
        // stops, the third chunk is never sent, and the inserted and skipped totals cover only the
        // first.
        for (chunk in metrics.chunked(METRICS_CHUNK)) {
            val result = upload("metrics", chunk)
            if (!result.success) {
                report.errors.add("metrics: ${result.error}")
                break
            }
            report.metricsInserted += result.inserted
            report.metricsSkipped += result.skipped
            // Per-type counts are summed across chunks: (3, 1) for a type from one chunk and (2,
            // 0) from the next leave (5, 1).
            result.breakdown.forEach { (type, counts) ->
                val held = metricsBreakdown[type] ?: (0 to 0)
                metricsBreakdown[type] = (held.first + counts.first) to (held.second + counts.second)
            }
        }
        report.metricsBreakdown = metricsBreakdown

        // Workouts and sleep are each sent in a single request whatever their size, and each is
        // tried even when the metrics upload failed.
        val workoutsResult = upload("workouts", workouts)
        if (workoutsResult.success) {
            report.workoutsInserted = workoutsResult.inserted
            report.workoutsCleaned = workoutsResult.cleaned
            report.workoutsBreakdown = workoutsResult.breakdown
        } else {
            report.errors.add("workouts: ${workoutsResult.error}")
        }
        val sleepResult = upload("sleep", sleep)
        if (sleepResult.success) report.sleepInserted = sleepResult.inserted else report.errors.add("sleep: ${sleepResult.error}")

        Log.i(TAG, "Sync done (full=${report.fullResync}): metrics ${report.metricsInserted}/${report.metricsTotal}" +
            report.formatBreakdown(report.metricsBreakdown) +
            ", workouts ${report.workoutsInserted}/${report.workoutsTotal}" +
            report.formatBreakdown(report.workoutsBreakdown) +
            ", sleep ${report.sleepInserted}/${report.sleepTotal}, errors ${report.errors.size}")
        return report
    }

    /** POSTs `{"<kind>": rows}` to /api/health/<kind>; nothing is sent for an empty list. */
    private suspend fun upload(kind: String, rows: List<JSONObject>): SyncResult {
        if (rows.isEmpty()) return SyncResult(success = true)
        val body = JSONObject().put(kind, JSONArray(rows)).toString().toByteArray()
        val request = Request.Builder()
            .url(serverUrl.trimEnd('/') + "/api/health/" + kind)
            .header("X-API-Key", apiKey)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // execute() blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                httpClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // Any status other than 200, including other 2xx codes, is a failure that
                    // carries the response body text.
                    if (response.code != 200) {
                        SyncResult(success = false, error = "HTTP ${response.code}: $text")
                    } else {
                        // A 200 body that is not valid JSON throws JSONException, which is not
                        // caught here and propagates out of performSync. Missing count fields read
                        // as 0 through optInt.
                        val json = JSONObject(text)
                        val breakdown = json.optJSONObject("breakdown")
                        SyncResult(
                            success = true,
                            inserted = json.optInt("inserted"),
                            skipped = json.optInt("skipped"),
                            cleaned = json.optInt("cleaned"),
                            breakdown = breakdown?.keys()?.asSequence()?.associateWith { type ->
                                val counts = breakdown.getJSONObject(type)
                                // Each breakdown key maps to an (inserted, skipped) pair; a
                                // response with no breakdown gives an empty map.
                                counts.optInt("inserted") to counts.optInt("skipped")
                            }.orEmpty(),
                        )
                    }
                }
            } catch (e: IOException) {
                // Only network failures become a failed result here; e.message can be null, which
                // leaves the error text null.
                SyncResult(success = false, error = e.message)
            }
        }
    }
}
