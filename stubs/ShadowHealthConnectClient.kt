/*
 * Stand-in for Health Connect, the device's health data store, which Robolectric does not have.
 * A Robolectric shadow of HealthConnectClient's companion: Health Connect is reported available
 * and every client is one shared FakeHealthConnectClient (androidx.health.connect:connect-testing),
 * which [load] fills from a JSON file. Registered in src/test/resources/robolectric.properties.
 */
package fr.quadavel.heimdall.app.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.time.Duration
import java.time.Instant

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    /**
     * Always reports Health Connect as available, ignoring both arguments, unlike the library,
     * which checks the provider installed on the device.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    /**
     * Ignores both arguments and hands every caller the same shared fake client, so all readers
     * and writers in a test see the same records.
     */
    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        var client = FakeHealthConnectClient()
            private set

        /** A new, empty client; tests call it first, as Robolectric resets no shadow given in its config. */
        fun reset() {
            client = FakeHealthConnectClient()
        }

        /**
         * Inserts the records of a JSON array, one object a record: `{"type":…, "origin":…, …}`,
         * times as offsets from now in Java Duration syntax ("-PT3H").
         */
        fun load(file: File): Int {
            val now = Instant.now()
            val array = JSONArray(file.readText())
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                fun at(offset: String): Instant = now.plus(Duration.parse(offset))
                fun time(key: String) = at(o.getString(key))
                val meta = Metadata.manualEntry()
                val record: Record = when (val type = o.getString("type")) {
                    "heart_rate" -> {
                        val samples = o.getJSONArray("samples").let { s ->
                            (0 until s.length()).map { s.getJSONArray(it) }
                                .map { HeartRateRecord.Sample(at(it.getString(0)), it.getLong(1)) }
                        }
                        HeartRateRecord(samples.first().time, null, samples.last().time.plusSeconds(1), null, samples, meta)
                    }
                    "spo2" -> OxygenSaturationRecord(time("time"), null, Percentage(o.getDouble("percent")), meta)
                    "steps" -> StepsRecord(time("start"), null, time("end"), null, o.getLong("count"), meta)
                    "distance" -> DistanceRecord(time("start"), null, time("end"), null, Length.meters(o.getDouble("meters")), meta)
                    "total_calories" -> TotalCaloriesBurnedRecord(
                        time("start"), null, time("end"), null, Energy.kilocalories(o.getDouble("kcal")), meta)
                    "active_calories" -> ActiveCaloriesBurnedRecord(
                        time("start"), null, time("end"), null, Energy.kilocalories(o.getDouble("kcal")), meta)
                    "weight" -> WeightRecord(time("time"), null, Mass.kilograms(o.getDouble("kg")), meta)
                    "body_fat" -> BodyFatRecord(time("time"), null, Percentage(o.getDouble("percent")), meta)
                    "height" -> HeightRecord(time("time"), null, Length.meters(o.getDouble("meters")), meta)
                    "bmr" -> BasalMetabolicRateRecord(time("time"), null, Power.kilocaloriesPerDay(o.getDouble("kcal_per_day")), meta)
                    "exercise" -> ExerciseSessionRecord(
                        time("start"), null, time("end"), null, meta, o.getInt("exercise_type"), o.optString("title", null), exerciseRoute = null)
                    "sleep" -> {
                        val stages = o.getJSONArray("stages").let { s ->
                            (0 until s.length()).map { s.getJSONArray(it) }
                                .map { SleepSessionRecord.Stage(at(it.getString(0)), at(it.getString(1)), it.getInt(2)) }
                        }
                        SleepSessionRecord(time("start"), null, time("end"), null, meta, null, null, stages)
                    }
                    else -> throw IllegalArgumentException("unknown record type $type")
                }
                client.setPackageName(o.getString("origin"))
                runBlocking { client.insertRecords(listOf(record)) }
            }
            return array.length()
        }
    }
}
