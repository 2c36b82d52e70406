package online.velrelin.app

import android.content.Context

/** Cached flag for whether the signed-in web account has cloud launcher accounts; as [PlayAccess]. */
object CloudAccess {
    private const val PREFS = "cloud_access"
    private const val CHECK_URL = "https://app-site.example/api/launcher-cloud/accounts"

    fun cached(context: Context): Boolean = PlayAccess.cached(context, PREFS)

    fun refresh(context: Context): Boolean? = PlayAccess.refresh(context, PREFS, CHECK_URL)
}
