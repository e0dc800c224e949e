/*
 * Holds one process-wide OkHttpClient with a 30-second connect timeout and 60-second read and
 * write timeouts, which carry over to every client built from it. It also holds a cached pool of
 * daemon threads named "apollo"; being daemons, idle threads never keep the JVM alive.
 */
package com.brivirix.hd3.api.base

import okhttp3.OkHttpClient
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The one OkHttp client (connection pool and dispatcher) that every Retrofit and Apollo client
 * derives from with newBuilder(), and the executor that Apollo calls back on.
 */
object SharedOkHttpClient {
    @JvmStatic
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    @JvmStatic
    val apolloDispatcher: Executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "apollo").apply { isDaemon = true }
    }
}
