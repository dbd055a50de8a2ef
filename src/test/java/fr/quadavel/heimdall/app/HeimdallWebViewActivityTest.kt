/*
 * Robolectric tests that drive HeimdallWebViewActivity through its lifecycle and through the
 * JavaScript bridge it registers under the name "Android". They check what the activity leaves
 * behind: the HealthSyncPrefs values, the "heimdall_session" preferences, the "health"
 * notification channel and the unique "heimdall_app_health_sync" WorkManager job. Each test builds
 * fresh activities with buildActivity(...).setup(), then reaches the WebView and bridge through
 * the helpers below.
 */
package fr.quadavel.heimdall.app

import android.app.NotificationManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import fr.quadavel.heimdall.app.health.HealthSyncPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class HeimdallWebViewActivityTest {
    /**
     * healthPrefs is a separate instance from the activity's, yet the tests seed it before opening
     * and read it after bridge calls, so both must share the same stored values.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val healthPrefs = HealthSyncPrefs(context)

    /**
     * The test WorkManager must be installed before any activity is built, since the first test
     * already finds the job ENQUEUED right after setup.
     */
    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * The cast holds only while the WebView is the content view's first child; wrapping it in a
     * layout would make it fail.
     */
    private fun ActivityController<HeimdallWebViewActivity>.webView() =
        get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * If nothing is registered under "Android", or it is another class, the cast throws and the
     * test fails at this point.
     */
    private fun ActivityController<HeimdallWebViewActivity>.bridge() =
        shadowOf(webView()).getJavascriptInterface("Android") as HeimdallWebViewActivity.Bridge

    /**
     * singleOrNull gives null when no job exists, so assertions on its state then compare against
     * null.
     */
    private fun syncWork() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("heimdall_app_health_sync").get().singleOrNull()

    @Test
    fun openLoadsTheWebAppAndSchedulesEnabledSync() {
        // Enabled before the activity opens, because scheduling happens during setup.
        healthPrefs.enabled = true
        val activity = Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup()

        assertEquals(context.getString(R.string.web_app_url), shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertNotNull(activity.bridge())
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("health"))
        assertEquals(WorkInfo.State.ENQUEUED, syncWork()?.state)
    }

    @Test
    fun sessionSurvivesARestartUntilCleared() {
        // This activity only saves the session; the next one is a new instance, so the session
        // must come back from storage.
        Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup().bridge()
            .saveSession("jwt-1", """{"name":"Ann"}""")

        val bridge = Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup().bridge()
        // The user JSON is nested as an object under "user", not as a quoted string.
        assertEquals("""{"jwt":"jwt-1","user":{"name":"Ann"}}""", bridge.getSession())
        // Saving the session also copies the jwt into the health prefs.
        assertEquals("jwt-1", healthPrefs.jwt)
        bridge.clearSession()
        assertEquals("{}", bridge.getSession())
    }

    /**
     * Pauses so the activity records its last-active time, then rewinds it by minutes * 60_000 ms
     * (6 gives 360_000) and resumes. The prompt shadow is reset first, so a prompt left by an
     * earlier call is not taken as current.
     */
    private fun comeBackAfter(minutes: Long): ActivityController<HeimdallWebViewActivity> {
        ShadowBiometricPrompt.reset()
        val activity = Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup()
        activity.bridge().saveSession("jwt-1", "{}")
        activity.pause()
        val session = context.getSharedPreferences("heimdall_session", Context.MODE_PRIVATE)
        session.edit().putLong("last_active_timestamp", session.getLong("last_active_timestamp", 0) - minutes * 60_000).apply()
        return activity.resume()
    }

    @Test
    fun locksAfterFiveMinutesAway() {
        // After 3 minutes away no prompt appears; after 6 one does, so the lock threshold lies
        // between them.
        assertNull(comeBackAfter(3).let { ShadowBiometricPrompt.getCurrentPrompt() })

        val cancelled = comeBackAfter(6)
        assertEquals(View.INVISIBLE, cancelled.webView().visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")
        // The biometric callbacks are posted to the main looper, so it must run before the result
        // shows.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled.get().isFinishing)

        val unlocked = comeBackAfter(6)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, unlocked.webView().visibility)
        assertFalse(unlocked.get().isFinishing)
    }

    @Test
    fun healthSyncSetupFromThePage() {
        val activity = Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup()

        // The interval argument is in minutes (30 here) and lands in syncIntervalMinutes.
        activity.bridge().configureHealthSync("http://localhost:8080", "key-1", 30)
        assertEquals(listOf("http://localhost:8080", "key-1", 30, true),
            listOf(healthPrefs.serverUrl, healthPrefs.apiKey, healthPrefs.syncIntervalMinutes, healthPrefs.enabled))
        // This action is the one the androidx permission contracts launch, so the page call also
        // asks for permissions.
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS",
            shadowOf(activity.get()).nextStartedActivityForResult.intent.action)
        assertEquals(WorkInfo.State.ENQUEUED, syncWork()?.state)

        // Disabling cancels the unique job; singleOrNull still finds it, now CANCELLED.
        activity.bridge().disableHealthSync()
        assertFalse(healthPrefs.enabled)
        assertEquals(WorkInfo.State.CANCELLED, syncWork()?.state)

        // The status string is handed back to the page unchanged.
        healthPrefs.lastSyncStatus = """{"metrics_inserted":3}"""
        assertEquals("""{"metrics_inserted":3}""", activity.bridge().getHealthSyncStatus())
    }
}
