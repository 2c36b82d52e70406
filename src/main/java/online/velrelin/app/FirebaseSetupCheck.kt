/*
 * Checks whether Firebase is initialised and whether its project id equals a fixed expected id,
 * then turns the outcome into a status string in one of two languages. projectId checks readiness
 * first and turns any thrown error into null. statusLine tests readiness, then a "placeholder" id,
 * then an id mismatch, returning at the first that fails.
 */
package online.velrelin.app

import android.content.Context
import com.google.firebase.FirebaseApp
import online.velrelin.app.game.GameTexts

object FirebaseSetupCheck {
  const val EXPECTED_PROJECT_ID = "your-firebase-project-id"

  fun isFirebaseReady(context: Context): Boolean =
    VelreLinApp.isFirebaseAvailable(context)

  fun projectId(context: Context): String? {
    return try {
      if (!isFirebaseReady(context)) return null
      FirebaseApp.getInstance().options.projectId
    } catch (_: Throwable) {
      null
    }
  }

  // True unless the configured project id is exactly the expected one (case-insensitive).
  fun isMisconfiguredPlaceholder(context: Context): Boolean {
    // A missing id becomes an empty string, so it counts as misconfigured.
    val id = projectId(context)?.lowercase().orEmpty()
    return id.isEmpty() || id.contains("placeholder") || id != EXPECTED_PROJECT_ID.lowercase()
  }

  fun statusLine(context: Context): String {
    if (!isFirebaseReady(context)) {
      return GameTexts.pick(
        "Firebase не инициализирован",
        "Firebase is not initialised"
      )
    }
    val id = projectId(context).orEmpty()
    // This check runs before the mismatch check, so a template id gets the more specific message.
    if (id.contains("placeholder", ignoreCase = true)) {
      return GameTexts.pick(
        "Ошибка: шаблон google-services.json ($id)",
        "Error: template google-services.json ($id)"
      )
    }
    // This comparison is case-sensitive, so an id that differs only in letter case gets the
    // mismatch message here but passes isMisconfiguredPlaceholder.
    if (id != EXPECTED_PROJECT_ID) {
      return GameTexts.pick(
        "Проект Firebase: $id (ожидается $EXPECTED_PROJECT_ID)",
        "Firebase project: $id (expected $EXPECTED_PROJECT_ID)"
      )
    }
    return "Firebase OK ($id)"
  }
}
