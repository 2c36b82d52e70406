package online.velrelin.app

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/** The one OkHttp client of the app. */
object AppHttpClient {
    /**
     * System property, unset in a real install: when it holds an origin, every request goes there
     * instead, keeping path and query. Read per request.
     */
    const val ORIGIN_PROPERTY = "velrelin.api.origin"

    val api: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val origin = System.getProperty(ORIGIN_PROPERTY)?.toHttpUrlOrNull()
                    ?: return@addInterceptor chain.proceed(request)
                val url = request.url.newBuilder()
                    .scheme(origin.scheme)
                    .host(origin.host)
                    .port(origin.port)
                    .build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
    }
}
