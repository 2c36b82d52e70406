package online.velrelin.app

import android.app.Application
import android.content.Context

/** Application context for code that runs without one (background threads, singletons). */
object AppContextProvider {
    @Volatile
    private var app: Context? = null

    fun init(app: Application) {
        this.app = app.applicationContext
    }

    fun get(): Context = checkNotNull(app) { "AppContextProvider.init was not called" }
}
