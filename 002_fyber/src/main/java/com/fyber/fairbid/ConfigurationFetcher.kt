/*
 * Fetches configuration data over HTTP and returns it through a future. requestConfiguration
 * creates the future. sendRequest then builds the URL, attaches a ConfigurationRequestHandler that
 * holds that future, and triggers the connection on the given executor.
 */
package com.fyber.fairbid

import android.os.Looper
import com.fyber.Configurations
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.connection.HttpClient
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

internal object ConfigurationFetcher {
    private fun sendRequest(
        urlBuilder: RequestUrlBuilder,
        future: SettableFuture<ConfigurationData>,
        executorService: ScheduledExecutorService
    ) {
        val requestUrl = urlBuilder.requestUrl()
        HttpClient.createHttpConnectionBuilder<org.json.JSONObject>(requestUrl)
            .withResponseHandler(
                ConfigurationRequestHandler(
                    future
                )
            )
            .build()
            .trigger(executorService)
    }

    fun requestConfiguration(
        configurations: Configurations,
        executorService: ScheduledThreadPoolExecutor,
        urlBuilder: RequestUrlBuilder
    ): SettableFuture<ConfigurationData> {
        val resultFuture = SettableFuture.create<ConfigurationData>()

        // On the main thread, even building the request URL is moved onto the executor so the main
        // thread does no request work; other threads build the request inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executorService.execute {
                sendRequest(
                    urlBuilder,
                    resultFuture,
                    executorService
                )
            }
        } else {
            sendRequest(urlBuilder, resultFuture, executorService)
        }

        // Completed by ConfigurationRequestHandler when the response is handled.
        return resultFuture
    }
}
