/*
 * Reads records from Health Connect through one shared client and turns each into a JSONObject
 * row. Every Instant is rendered by fmt as local "yyyy-MM-dd HH:mm:ss" text, and every row's
 * "source" is "health_connect". Heart rate and SpO2 page through all origins and emit one row per
 * sample or per record, while weight, body fat, height, BMR and sleep read only the origin held in
 * samsungOrigin. Daily steps, distance and calories are summed per origin for each local day, and
 * only the largest origin total is kept. Workouts are read from all origins and pruned with
 * overlapsSignificantly, and each session that survives is enriched by further reads over its own
 * time span.
 */
package fr.quadavel.heimdall.app.health

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Reads health data from Health Connect and converts it to JSON rows.
 */
class HealthConnectReader(context: Context) {

    /**
     * Created at construction from the passed Context and shared by every read method; isAvailable
     * is static, so it can be checked without building a reader.
     */
    private val client: HealthConnectClient = HealthConnectClient.getOrCreate(context)
    // Formatter for converting Instants to readable strings for JSON
    private val dtFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault())
    /**
     * The companion's isAvailable repeats this literal because it cannot reach an instance field.
     */
    private val TAG = "HealthConnectReader"
    /**
     * Passed as dataOriginFilter by the body-composition and sleep readers. readWorkouts compares
     * origins against the same package name as a separate literal, so the two must be changed
     * together.
     */
    private val samsungOrigin = setOf(DataOrigin("com.sec.android.app.shealth"))

    // ── Health Connect permissions ──────────────────────────────────────────
    companion object {
        // Holds one read permission per record type queried below, including
        // ActiveCaloriesBurnedRecord, which only readWorkouts reads, plus the background read
        // permission. A reader that adds a record type needs its permission added here as well.
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(OxygenSaturationRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(BodyFatRecord::class),
            HealthPermission.getReadPermission(HeightRecord::class),
            HealthPermission.getReadPermission(BasalMetabolicRateRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            // Background read permission, given as a raw string
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
        )

        // Takes a Context rather than the client, so it works before any HealthConnectReader
        // exists.
        fun isAvailable(context: Context): Boolean {
            val status = HealthConnectClient.getSdkStatus(context)
            Log.d("HealthConnectReader", "SDK status: $status (AVAILABLE=3, UPDATE_REQUIRED=2)")
            // Only SDK_AVAILABLE counts as available. Any other status, including
            // SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED, returns false.
            return status == HealthConnectClient.SDK_AVAILABLE
        }
    }

    // Convert Instant to "yyyy-MM-dd HH:mm:ss" for server consumption
    private fun fmt(instant: Instant): String = dtFmt.format(instant)

    // ── Heart Rate ───────────────────────────────────────────────────────────
    // Reads from ALL sources (no DataOrigin filter).
    suspend fun readHeartRate(since: Instant): List<JSONObject> {
        val allRecords = mutableListOf<HeartRateRecord>()
        // A null token asks for the first page, and each response's token asks for the next.
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    HeartRateRecord::class,
                    timeRangeFilter = TimeRangeFilter.after(since),
                    pageToken = pageToken,
                )
            )
            // All pages are held in memory before any row is built, so memory grows with the
            // length of the window.
            allRecords.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)

        // Distinct origin package names, used only in the log line below.
        val sources = allRecords.map { it.metadata.dataOrigin.packageName }.distinct()
        Log.d(TAG, "HeartRate: ${allRecords.size} records from all sources (origins: ${sources.joinToString()})")
        // Emits one row per sample rather than per record. For example, two records holding 3 and
        // 5 samples give 8 rows, each stamped with its own sample time.
        return allRecords.flatMap { rec ->
            // Flatten every sample of each record into one row
            rec.samples.map { s ->
                JSONObject().apply {
                    put("type", "heart_rate")
                    put("value", s.beatsPerMinute)
                    put("timestamp", fmt(s.time))
                    put("source", "health_connect")
                    put("unit", "bpm")
                }
            }
        }
    }

    // ── SpO2 ─────────────────────────────────────────────────────────────────
    // Reads ALL sources (no DataOrigin filter).
    suspend fun readSpO2(since: Instant): List<JSONObject> {
        // Uses the same paging loop as readHeartRate. Each OxygenSaturationRecord is a single
        // reading, so this emits one row per record.
        val allRecords = mutableListOf<OxygenSaturationRecord>()
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    OxygenSaturationRecord::class,
                    timeRangeFilter = TimeRangeFilter.after(since),
                    pageToken = pageToken,
                )
            )
            allRecords.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        Log.d(TAG, "SpO2: ${allRecords.size} records from all sources")
        return allRecords.map { r ->
            JSONObject().apply {
                // The value is the percentage number, for example 97.0 for 97 %.
                put("type", "spo2"); put("value", r.percentage.value)
                put("timestamp", fmt(r.time)); put("source", "health_connect"); put("unit", "%")
            }
        }
    }

    // ── Daily sums ────────────────────────────────────────────────────────────
    // Daily totals for steps, distance and calories; for each day only the
    // source with the highest total is kept, to avoid double-counting.
    suspend fun readSumMetricAggregates(since: Instant): List<JSONObject> {
        val rows = mutableListOf<JSONObject>()
        val zone = ZoneId.systemDefault()
        // LocalDate.now() uses the system default zone, the same zone as the day bounds below.
        val today = LocalDate.now()
        val windowStartDate = LocalDate.ofInstant(since, zone)
        // Counts whole days from since's local date to today, with a minimum of 1. For example,
        // since three days ago gives 3, and the loop visits 4 dates. A since of today, or one in
        // the future, still gives 1, which covers yesterday and today.
        val windowDays = ChronoUnit.DAYS.between(windowStartDate, today).toInt().coerceAtLeast(1)

        // Counting down returns rows oldest date first, ending with today's partial day.
        for (dayOffset in windowDays downTo 0) {
            val date = today.minusDays(dayOffset.toLong())
            // Day bounds come from atStartOfDay in the zone, so on daylight-saving changes a day
            // spans 23 or 25 hours rather than 24.
            val dayStart = date.atStartOfDay(zone).toInstant()
            val dayEnd   = date.plusDays(1).atStartOfDay(zone).toInstant()
            val tsStr   = fmt(dayStart)
            val filter  = TimeRangeFilter.between(dayStart, dayEnd)
            // One try covers all three reads for the date. A failure skips that date's remaining
            // metrics and its summary log, keeps any rows already added for it, and moves on to
            // the next date.
            try {
                // Steps: best source per day
                val stepRecs = client.readRecords(ReadRecordsRequest(StepsRecord::class, filter)).records
                // Records are grouped by origin package. Records from one app are summed together,
                // and then the largest app total is chosen. For example, a watch with 8200 steps
                // and a phone with 7900 give 8200, not 16100.
                val stepsBySource = stepRecs.groupBy { it.metadata.dataOrigin.packageName }
                    .mapValues { it.value.sumOf { r -> r.count } }
                // An empty map gives 0, so a day with no data produces no row instead of a zero
                // row. When two origins tie, maxByOrNull keeps the first maximum it meets.
                val bestSteps = stepsBySource.maxByOrNull { it.value }?.value ?: 0L
                if (bestSteps > 0) rows.add(JSONObject().apply {
                    put("type", "steps"); put("value", bestSteps); put("timestamp", tsStr)
                    put("source", "health_connect"); put("unit", "steps")
                })

                // Distance: best source per day (meters → Int)
                val distRecs = client.readRecords(ReadRecordsRequest(DistanceRecord::class, filter)).records
                val distanceBySource = distRecs.groupBy { it.metadata.dataOrigin.packageName }
                    .mapValues { it.value.sumOf { r -> r.distance.inMeters } }
                // Meters are summed as a Double and then truncated, so 1234.9 becomes 1234. A
                // total under 1 m becomes 0 and produces no row.
                val bestDist = (distanceBySource.maxByOrNull { it.value }?.value ?: 0.0).toInt()
                if (bestDist > 0) rows.add(JSONObject().apply {
                    put("type", "distance"); put("value", bestDist); put("timestamp", tsStr)
                    put("source", "health_connect"); put("unit", "m")
                })

                // TotalCaloriesBurned (kcal): best source per day
                val calRecs = client.readRecords(ReadRecordsRequest(TotalCaloriesBurnedRecord::class, filter)).records
                val calBySource = calRecs.groupBy { it.metadata.dataOrigin.packageName }
                    .mapValues { it.value.sumOf { r -> r.energy.inKilocalories } }
                // Kilocalories are truncated the same way, for example 2100.8 becomes 2100.
                val bestCal = (calBySource.maxByOrNull { it.value }?.value ?: 0.0).toInt()
                if (bestCal > 0) rows.add(JSONObject().apply {
                    put("type", "calories"); put("value", bestCal); put("timestamp", tsStr)
                    put("source", "health_connect"); put("unit", "kcal")
                })

                // Per-day log of every source's total
                fun pkg(p: String) = p.substringAfterLast('.')
                // pkg keeps the text after the last dot of a package name, or the whole name when
                // it has no dot. It is used only to shorten these log entries.
                val stepsLog = stepsBySource.entries.joinToString(", ") { "${pkg(it.key)}=${it.value}" }
                val calLog   = calBySource.entries.joinToString(", ") { "${pkg(it.key)}=${it.value.toInt()}" }
                val distLog  = distanceBySource.entries.joinToString(", ") { "${pkg(it.key)}=${it.value.toInt()}" }
                Log.i(TAG, "$date → STEPS[$stepsLog]→best=$bestSteps, CAL[$calLog]→best=$bestCal, DIST[$distLog]→best=$bestDist")
            } catch (e: Exception) {
                Log.w(TAG, "ReadRecords for $date failed: ${e.message}")
            }
        }
        Log.i(TAG, "Total SUM metrics: ${rows.size} rows (8-day window, best-per-origin)")
        return rows
    }

    // ── Body Composition ──────────────────────────────────────────────────────

    // Samsung Health only
    suspend fun readWeight(since: Instant): List<JSONObject> {
        // Records are limited to the time window and to the origin in samsungOrigin, so entries
        // written by any other app are not returned.
        val records = client.readRecords(
            ReadRecordsRequest(
                WeightRecord::class,
                timeRangeFilter = TimeRangeFilter.after(since),
                dataOriginFilter = samsungOrigin,
            )
        ).records
        Log.d(TAG, "Weight: ${records.size} records (Samsung Health only)")
        // Emits one row per record, with weight converted to kilograms.
        return records.map { rec ->
            JSONObject().apply {
                put("type", "weight")
                put("value", rec.weight.inKilograms)
                put("timestamp", fmt(rec.time))
                put("source", "health_connect")
                put("unit", "kg")
            }
        }
    }

    /**
     * Same query shape as readWeight, for body fat percentage, for example 18.5.
     */
    suspend fun readBodyFat(since: Instant): List<JSONObject> {
        val records = client.readRecords(
            ReadRecordsRequest(
                BodyFatRecord::class,
                timeRangeFilter = TimeRangeFilter.after(since),
                dataOriginFilter = samsungOrigin,
            )
        ).records
        Log.d(TAG, "BodyFat: ${records.size} records (Samsung Health only)")
        return records.map { rec ->
            JSONObject().apply {
                put("type", "body_fat")
                put("value", rec.percentage.value)
                put("timestamp", fmt(rec.time))
                put("source", "health_connect")
                put("unit", "%")
            }
        }
    }

    /**
     * Same query shape as readWeight. Height is emitted in meters, for example 1.78.
     */
    suspend fun readHeight(since: Instant): List<JSONObject> {
        val records = client.readRecords(
            ReadRecordsRequest(
                HeightRecord::class,
                timeRangeFilter = TimeRangeFilter.after(since),
                dataOriginFilter = samsungOrigin,
            )
        ).records
        Log.d(TAG, "Height: ${records.size} records (Samsung Health only)")
        return records.map { rec ->
            JSONObject().apply {
                put("type", "height")
                put("value", rec.height.inMeters)
                put("timestamp", fmt(rec.time))
                put("source", "health_connect")
                put("unit", "m")
            }
        }
    }

    /**
     * Same query shape as readWeight. BMR is emitted as kilocalories per day.
     */
    suspend fun readBasalMetabolicRate(since: Instant): List<JSONObject> {
        val records = client.readRecords(
            ReadRecordsRequest(
                BasalMetabolicRateRecord::class,
                timeRangeFilter = TimeRangeFilter.after(since),
                dataOriginFilter = samsungOrigin,
            )
        ).records
        Log.d(TAG, "BMR: ${records.size} records (Samsung Health only)")
        return records.map { rec ->
            JSONObject().apply {
                put("type", "bmr")
                put("value", rec.basalMetabolicRate.inKilocaloriesPerDay)
                put("timestamp", fmt(rec.time))
                put("source", "health_connect")
                put("unit", "kcal/day")
            }
        }
    }

    // ── Workouts ──────────────────────────────────────────────────────────────
    // Reads ALL sources + cross-source overlap deduplication.
    // Non-Samsung sources are preferred: when a non-Samsung workout overlaps a
    // Samsung one (≥50 % of the shorter duration), the Samsung one is dropped.
    suspend fun readWorkouts(since: Instant): List<JSONObject> {
        // Every origin is read so that overlapping sessions recorded by different apps can be
        // reconciled below.
        val allRecs = client.readRecords(
            ReadRecordsRequest(
                ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.after(since),
            )
        ).records
        Log.d(TAG, "Workouts: ${allRecs.size} from all sources")

        // isSamsung is true only for the exact package string that samsungOrigin also holds. The
        // dedup loop walks entries in the order WorkoutStartTimeComparator gives, and that order
        // decides which of two overlapping sessions survives.
        val entries = allRecs.map { rec ->
            val origin = rec.metadata.dataOrigin.packageName
            WorkoutEntry(rec, origin, origin == "com.sec.android.app.shealth")
        }.sortedWith(WorkoutStartTimeComparator())

        // Build deduplicated list — non-Samsung wins on significant overlap (≥50 %)
        val kept = mutableListOf<WorkoutEntry>()
        // A kept entry without the flag blocks any later overlapping entry, with or without the
        // flag, so of two overlapping unflagged sessions the one processed first wins. Two flagged
        // sessions never block each other, and both are kept.
        for (e in entries) {
            // Skip if an already-kept non-Samsung entry overlaps significantly
            val conflict = kept.firstOrNull { !it.isSamsung && overlapsSignificantly(
                it.rec.startTime, it.rec.endTime, e.rec.startTime, e.rec.endTime) }
            if (conflict != null) {
                Log.i(TAG, "Workout dedup: SKIP ${e.origin} workout ${fmt(e.rec.startTime)}→${fmt(e.rec.endTime)} (overlaps with preferred source)")
                continue
            }
            // A non-Samsung entry evicts already-kept overlapping Samsung ones
            if (!e.isSamsung) {
                // removeIf checks every kept entry, so one unflagged session can evict several
                // flagged ones, for example two 30-minute flagged sessions that both fall inside
                // its hour.
                kept.removeIf { w ->
                    val replace = w.isSamsung && overlapsSignificantly(
                        w.rec.startTime, w.rec.endTime, e.rec.startTime, e.rec.endTime)
                    if (replace) {
                        Log.i(TAG, "Workout dedup: REPLACE Samsung workout ${fmt(w.rec.startTime)}→${fmt(w.rec.endTime)} with ${e.origin}")
                    }
                    replace
                }
            }
            // After these checks, no two kept entries overlap significantly unless both are
            // flagged.
            kept.add(e)
        }
        // The dropped count includes both skipped and evicted sessions.
        Log.i(TAG, "Workouts after dedup: ${kept.size} (dropped ${entries.size - kept.size} overlapping)")

        // Each surviving session triggers up to five more reads over its own span. These reads
        // have no origin filter, so readings from other apps inside that span are counted too.
        return kept.map { (w, origin, _) ->
            val filter    = TimeRangeFilter.between(w.startTime, w.endTime)
            // toMinutes truncates, so 45 min 50 s gives 45.
            val durMin    = Duration.between(w.startTime, w.endTime).toMinutes().toInt()

            // Every enrichment read falls back to an empty list or zero on any exception. A
            // workout row is still produced when one metric cannot be read; that metric's key is
            // simply left out.
            val hrSamples = try {
                client.readRecords(ReadRecordsRequest(HeartRateRecord::class, filter)).records
                    .flatMap { it.samples }
            } catch (_: Exception) { emptyList() }

            val activeKcal = try {
                client.readRecords(ReadRecordsRequest(ActiveCaloriesBurnedRecord::class, filter))
                    .records.sumOf { it.energy.inKilocalories }
            } catch (_: Exception) { 0.0 }

            // Fallback to TotalCaloriesBurned when ActiveCalories = 0
            val totalKcal = if (activeKcal <= 0.0) {
                // Total calories are read only when the active sum is zero, negative, or failed to
                // read. Otherwise totalKcal stays 0.0 and is never used.
                try {
                    client.readRecords(ReadRecordsRequest(TotalCaloriesBurnedRecord::class, filter))
                        .records.sumOf { it.energy.inKilocalories }
                } catch (_: Exception) { 0.0 }
            } else 0.0

            val distM = try {
                client.readRecords(ReadRecordsRequest(DistanceRecord::class, filter))
                    .records.sumOf { it.distance.inMeters }
            } catch (_: Exception) { 0.0 }

            val steps = try {
                client.readRecords(ReadRecordsRequest(StepsRecord::class, filter))
                    .records.sumOf { it.count }
            } catch (_: Exception) { 0L }

            JSONObject().apply {
                // Title from Health Connect, falling back to the exercise type name
                put("title", w.title ?: mapExerciseType(w.exerciseType))
                put("type", mapExerciseType(w.exerciseType))
                // Formatted datetime strings
                put("start_time", fmt(w.startTime))
                put("end_time", fmt(w.endTime))
                put("duration_min", durMin)
                put("source", "health_connect")
                // The Health Connect record id of the session.
                put("source_id", w.metadata.id)
                // Source app taken from dataOrigin
                put("source_app", origin.substringAfterLast('.'))
                // A positive active value wins, so active 312.7 gives 312. With active 0 and total
                // 2100.4 the result is 2100. A result of 0 leaves the "calories" key out.
                val bestKcal = if (activeKcal > 0) activeKcal.toInt() else totalKcal.toInt()
                if (bestKcal > 0) put("calories", bestKcal)
                if (hrSamples.isNotEmpty()) {
                    // The Long bpm values are averaged as a Double and then truncated. For
                    // example, 120, 131 and 140 give 130.33, which becomes 130.
                    put("avg_hr", hrSamples.map { it.beatsPerMinute }.average().toInt())
                    put("max_hr", hrSamples.maxOf { it.beatsPerMinute })
                }
                // Distance and steps are truncated before the test, so totals under one unit are
                // left out rather than written as 0.
                if (distM.toInt() > 0) put("distance_m", distM.toInt())
                if (steps.toInt() > 0) put("steps", steps.toInt())
            }
        }
    }

    // Overlap helper — two time ranges overlap by ≥50% of the shorter one
    private fun overlapsSignificantly(s1: Instant, e1: Instant, s2: Instant, e2: Instant): Boolean {
        // Example: 10:00–11:00 and 10:20–11:20 overlap for 40 of the shorter 60 minutes, a ratio
        // of 0.67, so the result is true. 10:00–11:00 and 10:40–12:00 overlap for 20 of 60
        // minutes, a ratio of 0.33, so the result is false. A range fully inside another scores
        // 1.0.
        val overlapStart = maxOf(s1, s2)
        val overlapEnd   = minOf(e1, e2)
        // Ranges that only touch, or that do not meet at all, return false before any division.
        if (!overlapEnd.isAfter(overlapStart)) return false
        val overlapMs = Duration.between(overlapStart, overlapEnd).toMillis()
        val d1 = Duration.between(s1, e1).toMillis()
        val d2 = Duration.between(s2, e2).toMillis()
        // A zero-length range makes minDur 0, so the method returns false rather than dividing by
        // zero.
        val minDur = minOf(d1, d2)
        return minDur > 0 && (overlapMs.toDouble() / minDur) >= 0.5
    }

    // Health Connect exercise type codes
    private fun mapExerciseType(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS -> "strength"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING -> "rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING,
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "stair_climbing"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
        else -> "other"
    }

    // ── Sleep ─────────────────────────────────────────────────────────────────
    //
    // Reads Samsung Health sleep sessions, totals the deep/light/REM/awake
    // stage minutes per session and adds heart rate, SpO2 and a simple score.
    suspend fun readSleep(since: Instant): List<JSONObject> {
        // Sessions are limited to the time window and to the origin in samsungOrigin.
        val sessions = client.readRecords(
            ReadRecordsRequest(
                SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.after(since),
                dataOriginFilter = samsungOrigin,
            )
        ).records
        Log.d(TAG, "Sleep: ${sessions.size} sessions (Samsung Health only)")

        return sessions.map { session ->
            val durMin = Duration.between(session.startTime, session.endTime).toMinutes().toInt()

            var deepMin = 0; var lightMin = 0; var remMin = 0; var awakeMin = 0

            // Each stage's minutes are truncated separately, so the four totals can add up to less
            // than durMin. For example, ten stages of 4 min 50 s give 40 rather than 48. Time
            // between stages counts toward no total.
            session.stages.forEach { stage ->
                val mins = Duration.between(stage.startTime, stage.endTime).toMinutes().toInt()
                when (stage.stage) {
                    SleepSessionRecord.STAGE_TYPE_AWAKE -> awakeMin += mins
                    SleepSessionRecord.STAGE_TYPE_LIGHT -> lightMin += mins
                    SleepSessionRecord.STAGE_TYPE_DEEP -> deepMin += mins
                    SleepSessionRecord.STAGE_TYPE_REM -> remMin += mins
                }
                // Other stage types are ignored
            }

            // Read Samsung Health SpO2 and HR within this session
            val filter = TimeRangeFilter.between(session.startTime, session.endTime)

            // Unlike readWorkouts, heart rate and SpO2 here are filtered to samsungOrigin, so
            // readings from other apps during the session are ignored. A failed read gives an
            // empty list, and the matching keys are left out.
            val sessionHrSamples = try {
                client.readRecords(
                    ReadRecordsRequest(HeartRateRecord::class, filter, dataOriginFilter = samsungOrigin)
                ).records.flatMap { it.samples }
            } catch (_: Exception) { emptyList() }

            val sessionSpo2Records = try {
                client.readRecords(
                    ReadRecordsRequest(OxygenSaturationRecord::class, filter, dataOriginFilter = samsungOrigin)
                ).records
            } catch (_: Exception) { emptyList() }

            JSONObject().apply {
                put("start_time", fmt(session.startTime))
                put("end_time", fmt(session.endTime))
                put("duration_min", durMin)
                put("deep_min", deepMin)
                put("light_min", lightMin)
                put("rem_min", remMin)
                put("awake_min", awakeMin)
                put("source", "health_connect")
                put("source_id", session.metadata.id)

                // HR media durante la sessione
                if (sessionHrSamples.isNotEmpty()) {
                    put("avg_hr", sessionHrSamples.map { it.beatsPerMinute }.average().toInt())
                    // The lowest heart rate is a Long, while avg_hr is a truncated Int.
                    put("min_hr", sessionHrSamples.minOf { it.beatsPerMinute })
                }
                // Media SpO2 durante la sessione
                if (sessionSpo2Records.isNotEmpty()) {
                    // The average SpO2 is kept as an untruncated Double, unlike avg_hr.
                    put("avg_spo2", sessionSpo2Records.map { it.percentage.value }.average())
                    put("min_spo2", sessionSpo2Records.minOf { it.percentage.value })
                }
                // Score semplice: qualità stimata da stage distribution
                val totalSleep = deepMin + lightMin + remMin
                // A score is written only when some light, deep or REM stage exists. Sessions with
                // no stage data, or with only awake stages, get no "score" key.
                if (totalSleep > 0) {
                    // The deep and REM shares use asleep minutes as their base, while the awake
                    // share below uses the whole session duration.
                    val deepPct = deepMin.toDouble() / totalSleep * 100
                    val remPct  = remMin.toDouble() / totalSleep * 100
                    val awakePct = if (durMin > 0) awakeMin.toDouble() / durMin * 100 else 0.0
                    // Worked example: deep 90, light 240, REM 105, awake 30 and durMin 470 give
                    // deep 20.7 %, which caps at 30. REM 24.1 % gives 28.97, awake 6.4 % gives
                    // 11.49, and duration gives 19.58. The total is 90.04, which truncates to 90.
                    val score = (
                        Math.min(deepPct / 20.0, 1.0) * 30 +   // deep ideale ~20%
                        Math.min(remPct  / 25.0, 1.0) * 30 +   // REM ideale ~25%
                        Math.max(1.0 - awakePct / 15.0, 0.0) * 20 +  // awake < 15%
                        Math.min(durMin / 480.0, 1.0) * 20      // durata ≥ 8h
                    ).toInt()
                    // The four parts top out at 30 + 30 + 20 + 20 = 100, so this cap holds the
                    // score at 100. Because of the min and max clamps, the score is never below 0.
                    put("score", Math.min(score, 100))
                }
            }
        }
    }

}
