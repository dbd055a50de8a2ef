/*
 * The app's host here, standing for Android: Robolectric runs the real activity and WorkManager's
 * TestDriver runs the real worker. Not a test (its name keeps it out of the plain test run):
 * `mvn -q test -Dtest=AppHost -Dscript=FILE` reads FILE one command a line and prints what each
 * gives. The commands are listed in the README, "Run".
 */
package fr.quadavel.heimdall.app.stubs

import android.app.NotificationManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import fr.quadavel.heimdall.app.HeimdallWebViewActivity
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val context = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<HeimdallWebViewActivity>? = null

    @Test
    fun run() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val script = System.getProperty("script") ?: error("give the script: -Dscript=FILE")
        for (line in File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            println(try { command(line) } catch (e: Exception) { "error: ${e.cause?.message ?: e.message}" })
        }
    }

    private fun command(line: String): String {
        val name = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        return when (name) {
            "health" -> "loaded ${ShadowHealthConnectClient.load(File(rest))} records"
            "open" -> {
                screen = Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup()
                "loaded ${shadowOf(webView()).lastLoadedUrl}"
            }
            "page" -> page(rest.substringBefore(' '), JSONArray(rest.substringAfter(' ', "[]")))
            "sync" -> sync()
            "notifications" -> shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
                .joinToString("\n") { "${shadowOf(it).contentTitle}: ${shadowOf(it).contentText}" }
                .ifEmpty { "no notifications" }
            "away" -> {
                ShadowBiometricPrompt.reset()
                activity().pause()
                val session = context.getSharedPreferences("heimdall_session", Context.MODE_PRIVATE)
                val last = session.getLong("last_active_timestamp", 0)
                session.edit().putLong("last_active_timestamp", last - rest.toLong() * 60_000).apply()
                activity().resume()
                if (ShadowBiometricPrompt.getCurrentPrompt() != null) "prompt up" else "no prompt"
            }
            "biometric" -> {
                when (rest) {
                    "ok" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                    "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
                    else -> return "error: biometric ok|cancel"
                }
                idle()
                when {
                    activity().get().isFinishing -> "activity finished"
                    webView().visibility == View.VISIBLE -> "page shown"
                    else -> "page hidden"
                }
            }
            "started" -> shadowOf(context).peekNextStartedActivity()?.action ?: "nothing started"
            else -> "error: unknown command $name"
        }
    }

    private fun activity() = screen ?: error("no activity: run open first")

    private fun webView() = activity().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page calls the bridge, from a thread of its own as a WebView does. */
    private fun page(method: String, args: JSONArray): String {
        val bridge = shadowOf(webView()).getJavascriptInterface("Android")
        val call = bridge.javaClass.methods.firstOrNull {
            it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "error: no bridge method $method"
        // Arguments are passed only as Int or String, whereas a WebView also converts JavaScript
        // booleans and other numbers; such a parameter here gets a string and the call fails.
        val values = call.parameterTypes.mapIndexed { i, type ->
            if (type == Int::class.javaPrimitiveType) args.getInt(i) else args.getString(i)
        }
        var result: Any? = null
        thread { result = call.invoke(bridge, *values.toTypedArray()) }.join()
        idle()
        return result?.toString() ?: "undefined"
    }

    /** WorkManager's scheduler: meets the scheduled work's constraints and period, then waits for the run. */
    private fun sync(): String {
        val workManager = WorkManager.getInstance(context)
        fun info() = workManager.getWorkInfosForUniqueWork("heimdall_app_health_sync").get()
            .firstOrNull { !it.state.isFinished }
        val before = info() ?: return "no sync scheduled"
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Constraints are declared met whatever the device state, and the period delay is skipped,
        // where WorkManager would wait for the conditions and the full interval.
        driver.setAllConstraintsMet(before.id)
        idle()
        driver.setPeriodDelayMet(before.id)
        val deadline = System.currentTimeMillis() + 200_000
        var now = before
        while (System.currentTimeMillis() < deadline) {
            idle()
            now = info() ?: break
            if (now.state != WorkInfo.State.RUNNING && now.nextScheduleTimeMillis != before.nextScheduleTimeMillis) break
            Thread.sleep(20)
        }
        return "work ${now.state}, attempts ${now.runAttemptCount}"
    }
}
