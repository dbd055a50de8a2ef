/*
 * Robolectric tests for the health sync pipeline. HealthConnectReader reads the shared fake Health
 * Connect client, HealthSyncManager posts rows to a MockWebServer, and HealthSyncWorker runs the
 * manager, then records the outcome in HealthSyncPrefs and in notifications. Each test empties the
 * fake client and starts a new server whose URL and the key "secret" are stored in prefs, which is
 * where the worker finds its server. manager() builds a manager directly with the same values.
 * Responses queued with answer() are consumed in posting order: metrics, workouts, then sleep.
 */
package fr.quadavel.heimdall.app.health

import android.app.NotificationManager
import android.content.Context
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.stubs.Stub
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import fr.quadavel.heimdall.app.stubs.ShadowHealthConnectClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/**
 * Two origin package names; the tests expect rows from the SAMSUNG origin to give way to another
 * app's overlapping data, and source_app to hold the last dot-separated part of the package
 * (watch, shealth).
 */
private const val SAMSUNG = "com.sec.android.app.shealth"
private const val WATCH = "com.example.watch"

@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = HealthSyncPrefs(context)
    private val server = MockWebServer()
    /**
     * Times are built from this one instant, so every record in a test shares the same reference
     * point.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    @Before
    fun setUp() {
        // Without the reset, records inserted by an earlier test would still be read.
        ShadowHealthConnectClient.reset()
        server.start()
        // server.url("/") ends with a slash, and requests arrive at /api/health/<kind>.
        prefs.serverUrl = server.url("/").toString()
        prefs.apiKey = "secret"
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The package name applies to the inserts that follow it, so each call tags its records with
     * one origin.
     */
    private fun insert(origin: String, vararg records: Record) {
        val client = ShadowHealthConnectClient.client
        client.setPackageName(origin)
        runBlocking { client.insertRecords(records.toList()) }
    }

    /**
     * A one-second record holding a single sample at its start.
     */
    private fun heartRate(at: Instant, bpm: Long) =
        HeartRateRecord(at, null, at.plusSeconds(1), null, listOf(HeartRateRecord.Sample(at, bpm)), Metadata.manualEntry())

    private fun workout(start: Instant, minutes: Long) = ExerciseSessionRecord(
        start, null, start.plus(minutes, ChronoUnit.MINUTES), null, Metadata.manualEntry(),
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null)

    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    /**
     * The builder runs the worker directly, with no scheduling or constraints; doWork suspends,
     * hence runBlocking.
     */
    private fun worker() = TestListenableWorkerBuilder.from(context, HealthSyncWorker::class.java).build()

    private fun doWork(): Result = runBlocking { worker().doWork() }

    private fun manager() = HealthSyncManager(context, server.url("/").toString(), "secret", OkHttpClient())

    @Test
    fun syncRunUploadsRowsAndStoresTheServersCounts() {
        insert(WATCH, heartRate(now.minus(2, ChronoUnit.HOURS), 71))
        // Each kind gets one record: heart rate goes to metrics, the 30-minute run goes to
        // workouts, and the night from 10 to 3 hours ago goes to sleep.
        insert(SAMSUNG, workout(now.minus(5, ChronoUnit.HOURS), 30),
            SleepSessionRecord(now.minus(10, ChronoUnit.HOURS), null, now.minus(3, ChronoUnit.HOURS), null, Metadata.manualEntry()))
        answer("""{"inserted":1,"skipped":0,"breakdown":{"heart_rate":{"inserted":1,"skipped":0}}}""")
        answer("""{"inserted":1,"skipped":0,"cleaned":2,"breakdown":{"running":{"inserted":1,"skipped":0}}}""")
        answer("""{"inserted":1,"skipped":0}""")

        // Three answers are queued for the three posts; a fourth post would find no queued
        // response.
        assertEquals(Result.success(), doWork())

        // Requests are checked in the order the manager sends them, each carrying the key header
        // and a one-element array named after its kind.
        for ((path, key) in listOf("metrics" to "metrics", "workouts" to "workouts", "sleep" to "sleep")) {
            val request = server.takeRequest()
            assertEquals("/api/health/$path", request.path)
            assertEquals("secret", request.getHeader("X-API-Key"))
            assertEquals(1, JSONObject(request.body.readUtf8()).getJSONArray(key).length())
        }
        // The stored status flattens each server answer under a kind prefix, e.g. cleaned 2 from
        // the workouts answer becomes workouts_cleaned.
        val status = JSONObject(prefs.lastSyncStatus)
        assertEquals(1, status.getInt("metrics_inserted"))
        assertEquals(1, status.getJSONObject("metrics_breakdown").getJSONObject("heart_rate").getInt("inserted"))
        assertEquals(2, status.getInt("workouts_cleaned"))
        assertEquals(1, status.getInt("sleep_inserted"))
        // full_resync is true here because no full-resync time was stored before this run.
        assertTrue(status.getBoolean("full_resync"))
        assertTrue(prefs.lastSyncTimestamp > 0 && prefs.lastFullResyncTimestamp > 0)
    }

    @Test
    fun serverErrorRetriesNotifiesAndKeepsTimestamps() {
        insert(WATCH, heartRate(now.minus(1, ChronoUnit.HOURS), 80))
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))

        // An HTTP 500 makes the worker ask for a retry instead of reporting failure.
        assertEquals(Result.retry(), doWork())

        // Errors take the form "<kind>: HTTP <code>: <body>".
        assertEquals("metrics: HTTP 500: down", JSONObject(prefs.lastSyncStatus).getJSONArray("errors").getString(0))
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Health sync failed", shadowOf(notification).contentTitle)
        // Both timestamps stay 0 after a failure, so the next run covers the same window again.
        assertEquals(0L, prefs.lastSyncTimestamp)
        assertEquals(0L, prefs.lastFullResyncTimestamp)
    }

    @Test
    fun unconfiguredOrUnreachableServer() {
        insert(WATCH, heartRate(now.minus(1, ChronoUnit.HOURS), 80))
        prefs.apiKey = ""
        // With an empty key the worker still succeeds and sends nothing, so it is not retried.
        assertEquals(Result.success(), doWork())
        assertEquals(0, server.requestCount)

        server.shutdown()
        // With the server shut down, the connection failure comes back as a "metrics: " error in
        // the report and is not thrown out of performSync.
        val report = runBlocking { manager().performSync() }
        assertTrue(report.errors.single().startsWith("metrics: "))
    }

    @Test
    fun dailySumsKeepTheBestSourceOfEachDay() {
        // Yesterday at local midnight, so all step records fall on one calendar day.
        val dayStart = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
        fun steps(fromHour: Long, count: Long) = StepsRecord(
            dayStart.plus(fromHour, ChronoUnit.HOURS), null, dayStart.plus(fromHour + 1, ChronoUnit.HOURS), null,
            count, Metadata.manualEntry())
        insert(WATCH, steps(8, 8000))
        // The watch gives 8000 and the other origin 3000 + 4500 = 7500 for the day; only the
        // watch's 8000 is expected, so the day's sums are not added across sources.
        insert(SAMSUNG, steps(9, 3000), steps(12, 4500))

        val rows = runBlocking { HealthConnectReader(context).readSumMetricAggregates(now.minus(7, ChronoUnit.DAYS)) }

        assertEquals(listOf(8000L), rows.filter { it.getString("type") == "steps" }.map { it.getLong("value") })
    }

    @Test
    fun overlappingWorkoutFromAnotherAppReplacesTheSamsungOne() {
        val start = now.minus(1, ChronoUnit.DAYS)
        // The 60-minute session overlaps the watch's 40-minute one starting 10 minutes later; the
        // session 3 hours later overlaps nothing.
        insert(SAMSUNG, workout(start, 60), workout(start.plus(3, ChronoUnit.HOURS), 20))
        insert(WATCH, workout(start.plus(10, ChronoUnit.MINUTES), 40))

        val rows = runBlocking { HealthConnectReader(context).readWorkouts(now.minus(2, ChronoUnit.DAYS)) }

        // The watch session replaces the overlapping one, the late session stays, and rows come in
        // start order.
        assertEquals(listOf("watch", "shealth"), rows.map { it.getString("source_app") })
    }

    @Test
    fun sleepStageMinutesAndScore() {
        val start = now.minus(12, ChronoUnit.HOURS)
        fun stage(from: Long, to: Long, type: Int) =
            SleepSessionRecord.Stage(start.plus(from, ChronoUnit.MINUTES), start.plus(to, ChronoUnit.MINUTES), type)
        // Stages are awake 0–30, light 30–294, deep 294–390 and rem 390–480 minutes, giving 30,
        // 264, 96 and 90 minutes.
        insert(SAMSUNG, SleepSessionRecord(start, null, start.plus(480, ChronoUnit.MINUTES), null, Metadata.manualEntry(),
            stages = listOf(stage(0, 30, SleepSessionRecord.STAGE_TYPE_AWAKE), stage(30, 294, SleepSessionRecord.STAGE_TYPE_LIGHT),
                stage(294, 390, SleepSessionRecord.STAGE_TYPE_DEEP), stage(390, 480, SleepSessionRecord.STAGE_TYPE_REM))))

        val row = runBlocking { HealthConnectReader(context).readSleep(now.minus(1, ChronoUnit.DAYS)) }.single()

        // The score of 85 is pinned for this 480-minute night, so any change to how it is computed
        // shows up here.
        assertEquals(listOf(96, 264, 90, 30, 85),
            listOf("deep_min", "light_min", "rem_min", "awake_min", "score").map { row.getInt(it) })
    }

    @Test
    fun fullResyncWindowVersusIncremental() {
        // The only record is 10 days old, so only a run that reaches that far back can find it.
        insert(WATCH, heartRate(now.minus(10, ChronoUnit.DAYS), 60))
        repeat(2) { answer("""{"inserted":1,"skipped":0}""") }
        val hourAgo = now.minus(1, ChronoUnit.HOURS).toEpochMilli()
        val dayAndHourAgo = now.minus(25, ChronoUnit.HOURS).toEpochMilli()

        // No previous full resync (0) and one 25 hours ago both give a full run; one an hour ago
        // gives an incremental run from the last sync an hour ago, which finds nothing.
        for ((fullResyncAt, full) in listOf(0L to true, dayAndHourAgo to true, hourAgo to false)) {
            val report = runBlocking { manager().apply { setTimestamps(hourAgo, fullResyncAt) }.performSync() }
            assertEquals(full, report.fullResync)
            assertEquals(if (full) 1 else 0, report.metricsTotal)
        }
        // Two requests: one per full run, none from the incremental run, which had no rows to
        // post.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun failingReaderBecomesAWarning() {
        // Every readRecords call throws, as it would without permission.
        ShadowHealthConnectClient.client.overrides.readRecords =
            object : Stub<ReadRecordsRequest<*>, ReadRecordsResponse<*>> {
                override fun next(request: ReadRecordsRequest<*>) = throw SecurityException("no permission")
            }

        val report = runBlocking { manager().performSync() }

        // Per-kind read failures become "<kind>: <message>" warnings and not errors, and with
        // nothing read, nothing is posted.
        assertTrue(report.warnings.containsAll(listOf("heart_rate: no permission", "sleep: no permission")))
        assertTrue(report.errors.isEmpty())
        assertEquals(0, server.requestCount)
        // The test expects no daily_sums warning from this failure.
        assertFalse(report.warnings.any { it.startsWith("daily_sums") })
    }

    /**
     * Two stops: a coroutine timeout while the upload waits on the server's delayed headers, and a
     * cancellation raised inside the reader.
     */
    @Test
    fun stoppedWorkerLeavesStatusTimestampsAndNotificationsAlone() {
        insert(WATCH, heartRate(now.minus(1, ChronoUnit.HOURS), 80))
        // Stopped while the upload waits for the server.
        server.enqueue(MockResponse().setBody("""{"inserted":1}""").setHeadersDelay(1, TimeUnit.SECONDS))
        // The 200 ms timeout expires before the 1-second header delay ends, cancelling the worker
        // mid-request.
        runBlocking { withTimeoutOrNull(200) { worker().doWork() } }
        // Stopped while reading Health Connect.
        ShadowHealthConnectClient.client.overrides.readRecords =
            object : Stub<ReadRecordsRequest<*>, ReadRecordsResponse<*>> {
                override fun next(request: ReadRecordsRequest<*>) = throw CancellationException("stopped")
            }
        // The cancellation must leave doWork as is; caught as an ordinary failure, it would write
        // a status, an error and a notification.
        assertThrows(CancellationException::class.java) { doWork() }

        assertEquals("", prefs.lastSyncStatus)
        assertEquals(0L, prefs.lastSyncTimestamp)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
