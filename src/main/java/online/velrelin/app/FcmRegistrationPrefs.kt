/*
 * Keeps the server-registration state of the push token in one private preferences file. The file
 * holds a pending token, the last success time, the last error, and the time and type of the last
 * received push. FcmPushTokenRegistrar writes these values as it goes, and registrationSummary
 * turns them into one user-facing line.
 */
package online.velrelin.app

import android.content.Context
import online.velrelin.app.game.GameTexts

/**
 * Состояние регистрации FCM-токена на сервере.
 */
object FcmRegistrationPrefs {

    private const val PREFS = "fcm_registration"
    private const val KEY_PENDING_TOKEN = "pending_token"
    private const val KEY_LAST_OK_AT = "last_ok_at"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_LAST_FCM_AT = "last_fcm_at"
    private const val KEY_LAST_FCM_TYPE = "last_fcm_type"

    fun savePendingToken(context: Context, token: String) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_TOKEN, token)
            .apply()
    }

    /**
     * Blank or whitespace-only tokens read as null, so callers treat them as absent.
     */
    fun peekPendingToken(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    fun clearPendingToken(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_TOKEN)
            .apply()
    }

    /**
     * Removing the error here lets the summary report success again after earlier failures.
     */
    fun markSuccess(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_OK_AT, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    /**
     * Messages are cut to 500 characters. The success time is left as it is, so a failure after an
     * earlier success makes the summary show the error.
     */
    fun markFailure(context: Context, message: String) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_ERROR, message.take(500))
            .apply()
    }

    fun markFcmReceived(context: Context, type: String) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_FCM_AT, System.currentTimeMillis())
            .putString(KEY_LAST_FCM_TYPE, type)
            .apply()
    }

    /**
     * A value of 0 means no successful registration has been recorded.
     */
    fun lastOkAt(context: Context): Long =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_OK_AT, 0L)

    fun lastError(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_ERROR, null)

    fun lastFcmAt(context: Context): Long =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_FCM_AT, 0L)

    fun lastFcmType(context: Context): String? =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_FCM_TYPE, null)

    /**
     * The checks run in order: a success with no error wins, then any stored error, then a pending
     * token, and otherwise the token is reported as not sent. Example: last_ok_at set with
     * last_error "HTTP 419" gives the error text, because a failure never clears the success time.
     */
    fun registrationSummary(context: Context): String {
        val ok = lastOkAt(context)
        val err = lastError(context)
        return when {
            ok > 0L && err.isNullOrBlank() ->
                GameTexts.pick("Токен на сервере зарегистрирован", "The token is registered on the server")
            !err.isNullOrBlank() ->
                GameTexts.pick("Ошибка регистрации: $err", "Registration error: $err")
            peekPendingToken(context) != null ->
                GameTexts.pick("Токен ожидает входа в кабинет", "The token is waiting for you to sign in")
            else ->
                GameTexts.pick("Токен ещё не отправлен на сервер", "The token has not been sent to the server yet")
        }
    }
}
