package online.velrelin.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Counts started activities, so the push service knows whether the app is on screen. */
object AppForegroundTracker : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var started = 0

    val isInForeground: Boolean get() = started > 0

    fun register(app: Application) {
        app.unregisterActivityLifecycleCallbacks(this)
        started = 0
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started = maxOf(0, started - 1)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
