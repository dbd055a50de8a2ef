package fr.quadavel.heimdall.app

private const val TAG = "HeimdallWebView"
private const val PREFS_NAME = "heimdall_session"
private const val KEY_JWT = "session_jwt"
private const val KEY_USER_JSON = "session_user"
private const val KEY_LAST_ACTIVE = "last_active_timestamp"
/**
 * Works out to 300,000 ms, typed Long for millisecond arithmetic.
 */
private const val BIOMETRIC_LOCK_THRESHOLD_MS = 5 * 60 * 1000L // 5 minutes
