/*
 * Shows the web app in a WebView and gives the page a bridge to save, read and clear its login
 * session and to turn health sync on or off. The session lives in the "heimdall_session"
 * preferences, and the JWT is also copied into HealthSyncPrefs for the sync side. onPause records
 * the last active time. onResume compares against it and, after more than five minutes away, hides
 * the WebView behind a biometric or device-credential prompt. onCreate must run first, because
 * both lifecycle methods read the lateinit webView.
 */
package fr.quadavel.heimdall.app

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.health.connect.client.PermissionController
import fr.quadavel.heimdall.app.health.HealthConnectReader
import fr.quadavel.heimdall.app.health.HealthSyncPrefs
import fr.quadavel.heimdall.app.health.HealthSyncWorker
import org.json.JSONObject

private const val TAG = "HeimdallWebView"
private const val PREFS_NAME = "heimdall_session"
private const val KEY_JWT = "session_jwt"
private const val KEY_USER_JSON = "session_user"
private const val KEY_LAST_ACTIVE = "last_active_timestamp"
private const val BIOMETRIC_LOCK_THRESHOLD_MS = 5 * 60 * 1000L // 5 minutes
private const val AUTHENTICATORS = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
private const val REQUEST_HEALTH_PERMISSIONS = 1

/**
 * The app's one screen: the web app in a WebView, with [Bridge] attached as `Android`, locked
 * behind a biometric prompt after [BIOMETRIC_LOCK_THRESHOLD_MS] away.
 */
class HeimdallWebViewActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Lazy because an Activity cannot read preferences until it is attached, which happens after
     * construction.
     */
    private val session by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    private val healthPrefs by lazy { HealthSyncPrefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "health" channel created here is the one HealthSyncWorker posts its failure
        // notifications to; creating it again on later launches keeps the existing channel.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("health", "Health sync", NotificationManager.IMPORTANCE_HIGH)
        )
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(Bridge(), "Android")
        }
        setContentView(webView)
        webView.loadUrl(getString(R.string.web_app_url))
        // Calling this on every launch does not restart the timer, because schedule enqueues with
        // KEEP.
        if (healthPrefs.enabled) HealthSyncWorker.schedule(this, healthPrefs.syncIntervalMinutes)
    }

    override fun onPause() {
        super.onPause()
        // While locked the user is not active, so leaving then keeps the older timestamp.
        if (webView.visibility == View.VISIBLE) {
            session.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // A missing timestamp reads as 0, so away becomes the whole epoch time and any saved
        // session locks at once. For example, pausing at 10:00:00 and resuming at 10:06:00 gives
        // away = 360000 ms, which is above the 300000 threshold, so the prompt shows; at exactly
        // 300000 it does not.
        val away = System.currentTimeMillis() - session.getLong(KEY_LAST_ACTIVE, 0)
        // Skips locking when the page is already hidden, when no JWT is saved, when the absence is
        // within the threshold, or when the device has no usable biometric or credential. Checking
        // visibility first also stops a second prompt while one is pending.
        if (webView.visibility != View.VISIBLE || session.getString(KEY_JWT, null) == null ||
            away <= BIOMETRIC_LOCK_THRESHOLD_MS ||
            getSystemService(BiometricManager::class.java)!!.canAuthenticate(AUTHENTICATORS) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) return
        Log.d(TAG, "Away ${away / 1000}s: locking")
        // INVISIBLE keeps the page loaded behind the prompt while hiding its content.
        webView.visibility = View.INVISIBLE
        BiometricPrompt.Builder(this)
            .setTitle("Unlock Heimdall")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    webView.visibility = View.VISIBLE
                    // Restarts the five-minute window from the moment of unlock.
                    session.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply()
                }

                // Any error, including the user cancelling the prompt, closes the activity, so the
                // page is not shown again without authenticating.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = finish()
            })
    }

    /** What the page calls as `window.Android`. */
    inner class Bridge {
        /**
         * Bridge methods are called from the page's JavaScript on a WebView background thread. The
         * JWT is stored twice so that HealthSyncPrefs holds it without reading this activity's
         * preferences.
         */
        @JavascriptInterface
        fun saveSession(jwt: String, userJson: String) {
            session.edit().putString(KEY_JWT, jwt).putString(KEY_USER_JSON, userJson).apply()
            healthPrefs.jwt = jwt
        }

        @JavascriptInterface
        fun getSession(): String {
            // With no JWT the page gets "{}"; otherwise it gets {"jwt": ..., "user": {...}}. The
            // stored user string is parsed back into an object, so a stored value that is not
            // valid JSON makes JSONObject throw here.
            val jwt = session.getString(KEY_JWT, null) ?: return "{}"
            return JSONObject().put("jwt", jwt).put("user", JSONObject(session.getString(KEY_USER_JSON, "{}")!!))
                .toString()
        }

        @JavascriptInterface
        fun clearSession() {
            session.edit().remove(KEY_JWT).remove(KEY_USER_JSON).apply()
            healthPrefs.jwt = ""
        }

        @JavascriptInterface
        fun configureHealthSync(serverUrl: String, apiKey: String, intervalMinutes: Int) {
            healthPrefs.serverUrl = serverUrl
            healthPrefs.apiKey = apiKey
            healthPrefs.syncIntervalMinutes = intervalMinutes
            healthPrefs.enabled = true
            runOnUiThread {
                val intent = PermissionController.createRequestPermissionResultContract()
                    .createIntent(this@HeimdallWebViewActivity, HealthConnectReader.PERMISSIONS)
                startActivityForResult(intent, REQUEST_HEALTH_PERMISSIONS)
            }
            HealthSyncWorker.schedule(this@HeimdallWebViewActivity, intervalMinutes)
        }

        @JavascriptInterface
        fun disableHealthSync() {
            healthPrefs.enabled = false
            HealthSyncWorker.cancel(this@HeimdallWebViewActivity)
        }

        @JavascriptInterface
        fun getHealthSyncStatus(): String = healthPrefs.lastSyncStatus
    }
}
