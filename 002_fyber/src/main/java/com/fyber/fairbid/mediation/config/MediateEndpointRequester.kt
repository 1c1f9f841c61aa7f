/*
 * Fetches the mediation configuration from a remote endpoint and retries when a request fails.
 * requestConfig wraps a RequestTask in a RefreshScheduler that runs on the shared executor. The
 * task builds the query parameters and fires an HTTP request, and the request's handler forwards
 * the JSON body to the caller's ResponseCallback. The last responseHash header seen is kept across
 * calls and sent back as the hash parameter, so state carries between requests of the same
 * requester. Failed responses hand control back to the scheduler for another attempt.
 */
package com.fyber.fairbid.mediation.config

import android.content.Context
import com.fyber.fairbid.AppInfoUtils
import com.fyber.fairbid.PostMediateActions
import com.fyber.fairbid.RefreshScheduler
import com.fyber.fairbid.TestSuiteUtils
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.IUrlParametersProvider
import com.fyber.fairbid.http.requests.UrlParametersProvider
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.user.Gender
import org.json.JSONObject
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class MediateEndpointRequester internal constructor(
        private val context: Context,
        executorService: ScheduledThreadPoolExecutor,
        private val postMediateActions: PostMediateActions,
        private val clockHelper: Utils.ClockHelper,
        urlParametersProvider: UrlParametersProvider,
        private val testSuiteUtils: TestSuiteUtils,
        private val user: IUser,
        private val requestUrl: String = MEDIATE_ENDPOINT
) {

    /**
     * Kept behind the ScheduledExecutorService interface; the same executor drives the scheduler
     * and triggers each HTTP request.
     */
    private val executorService: ScheduledExecutorService = executorService
    private val urlParametersProvider: IUrlParametersProvider = urlParametersProvider

    interface ResponseCallback {
        fun onSuccess(response: JSONObject)
        fun onFailure(response: JSONObject?)
    }

    /**
     * Empty until a successful response carries a responseHash header; every RequestTask of this
     * requester reads and writes it.
     */
    private val responseHash = AtomicReference<String>()

    /**
     * Each call starts a new scheduler with its own task, so several calls run side by side and
     * share only responseHash.
     */
    fun requestConfig(callback: ResponseCallback, fullRefresh: Boolean) {
        val refreshableTask = RequestTask(fullRefresh, this, callback)
        val retryIntervals = RefreshScheduler.RetryIntervals(RETRY_INTERVALS, TimeUnit.SECONDS)
        val refreshScheduler = RefreshScheduler(refreshableTask, retryIntervals, executorService)
        refreshScheduler.start()
    }

    private fun buildUserParams(): Map<String, String> {
        val map = mutableMapOf<String, String>()

        val currentTimestamp = clockHelper.currentTimeMillis
        // 60000 * 60 is the number of milliseconds in an hour and integer division truncates, so
        // 5,400,000 ms since install gives 1.
        val hoursSinceInstall = (currentTimestamp - AppInfoUtils.getFirstInstallTime(context)) / (60000 * 60)
        map["hours_since_install"] = hoursSinceInstall.toString()

        user.birthDate?.time?.toString()?.let { birthDateInMillis ->
            map["birth_date"] = birthDateInMillis
        }
        val gender = user.gender

        // UNKNOWN is treated like null: no gender parameter is sent.
        if (gender != null && gender != Gender.UNKNOWN) {
            map["gender"] = gender.code
        }
        return map
    }

    private class RequestTask(
        private val fullRefresh: Boolean,
        private val requester: MediateEndpointRequester,
        private val callback: ResponseCallback
    ) : RefreshScheduler.RetryTask() {

        override fun run() {
            // Unless a full refresh is asked for, wait until the test suite is closed before requesting
            if (fullRefresh || !requester.testSuiteUtils.testSuiteOpenedState) {
                sendRequest()
            } else if (requester.testSuiteUtils.testSuiteOpenedState) {
                // The listener is assigned, not added, and clears itself before sending, so the
                // request goes out once, on the first report that the suite closed.
                requester.testSuiteUtils.stateChangeListener = { isOpened ->
                    if (!isOpened) {
                        requester.testSuiteUtils.stateChangeListener = null
                        sendRequest()
                    }
                }
            }
        }

        private fun sendRequest() {
            val builder = HttpClient.createHttpConnectionBuilder<JSONObject>(requester.requestUrl)
            // Maps are joined with +, where the later map wins on a duplicate key, so user params
            // override extra params with the same name. variants=all is added only on a full
            // refresh, and a blank or absent stored hash adds nothing.
            val params = requester.urlParametersProvider.extraParams(requester.context) +
                    requester.responseHash.get()?.takeIf { it.isNotBlank() }?.let { mapOf(HASH_HEADER_KEY to it) }.orEmpty() +
                    requester.buildUserParams() +
                    if (fullRefresh) allVariants else emptyMap()
            builder
                .withRequestParams(params)
                .withResponseHandler(RefreshResponseHandler(requester, callback, this))
                .build()
                .trigger(requester.executorService)
        }

        private class RefreshResponseHandler(
            private val requester: MediateEndpointRequester,
            private val callback: ResponseCallback,
            private val requestTask: RequestTask
        ) : JsonObjectResponseHandler {

            override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?) {
                // A null body is not passed on, so in that case the callback hears neither success
                // nor failure.
                response?.let {
                    callback.onSuccess(it)
                }
                requester.postMediateActions.handleHeaders(headers)
                // Only the first header value is kept, and it becomes the hash parameter of the
                // next request.
                headers[RESPONSE_HASH_HEADER_KEY]?.first()?.let {
                    requester.responseHash.set(it)
                }
            }

            override fun onError(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?, errorMessage: String?) {
                Logger.error(
                        """MediateEndpointRequester - Something went wrong with the mediation response:
                                                Status code: $statusCode
                                                Error message:$errorMessage
                                                Server response:
                                                ${Utils.safeJsonPrettyPrint(response)}""".trimIndent()
                )
                // Headers are handled on errors too, before the caller is told of the failure.
                requester.postMediateActions.handleHeaders(headers)
                callback.onFailure(response)

                val refreshScheduler = requestTask.refreshScheduler
                // The next attempt is left to the task's scheduler, and it is skipped once that
                // scheduler is cancelled.
                if (!refreshScheduler.cancelled) {
                    refreshScheduler.onRetry()
                }
            }
        }


    }

    companion object {
        private const val MEDIATE_ENDPOINT = "https://mediation.adnetwork.example/mediate"
        private const val RESPONSE_HASH_HEADER_KEY = "responseHash"
        private const val HASH_HEADER_KEY = "hash"
        /**
         * Six waits, read as seconds: they double from 10 to 160, then end at 300.
         */
        private val RETRY_INTERVALS = longArrayOf(10, 20, 40, 80, 160, 300)
        private val allVariants = mapOf("variants" to "all")
    }
}
