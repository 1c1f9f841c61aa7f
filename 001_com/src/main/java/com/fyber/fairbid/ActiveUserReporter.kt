/*
 * Sends an active-user report to the URL from the mediation configuration once that configuration
 * has loaded. scheduleReport waits on the configuration's loaded future. reportActiveUser then
 * checks a cooldown against the last report time kept in the fairbid.dau shared preferences.
 * Outside the cooldown it posts a JSON body with the advertising id and the publisher user id. The
 * response goes to an ActiveUserResponseHandler built with this reporter.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import com.fyber.fairbid.common.concurrency.FutureBinder
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.config.MediationConfig
import org.json.JSONObject
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class ActiveUserReporter(
    context: Context,
    val mediationConfig: MediationConfig,
    val clockHelper: Utils.ClockHelper,
    val executor: ScheduledThreadPoolExecutor,
    val idUtils: IdUtils,
    val userInfo: IUser
) {
    val userInfoSharedPreferences: SharedPreferences =
        context.getSharedPreferences("fairbid.dau", Context.MODE_PRIVATE)

    fun scheduleReport() {
        val loadedFuture = mediationConfig.loadedFuture
        val codeBlock = { reportActiveUser() }
        // Report right away when the configuration is already loaded, otherwise once it is
        if (loadedFuture.isDone) {
            // On this path the report runs on the calling thread; otherwise it waits for the
            // future and runs on the executor.
            codeBlock()
        } else {
            FutureBinder.bind(loadedFuture, executor, codeBlock)
        }
    }

    private fun reportActiveUser() {
        val coolDownPeriod = mediationConfig.reportActiveCooldownInSec
        val currentTimestamp = clockHelper.currentTimeMillis
        // Long.MIN_VALUE marks that no timestamp is stored and is mapped to null.
        val lastTimeReportedTimestamp: Long? =
            userInfoSharedPreferences
                .getLong("report_timestamp", Long.MIN_VALUE)
                .takeIf { it != Long.MIN_VALUE }

        // The cooldown applies only when both a cooldown and a previous timestamp exist. With a
        // cooldown of 3600 s and a last report at 1,000,000 ms, any time up to and including
        // 4,600,000 ms is skipped.
        val inCoolDownPeriod = coolDownPeriod?.let { cooldown ->
            lastTimeReportedTimestamp?.let {
                currentTimestamp <= it + cooldown * 1000
            }
        } ?: false

        if (inCoolDownPeriod) {
            Logger.debug(
                "ActiveUserReporter - " +
                        "Not reporting the DAU now, we're in the cooldown period of " +
                        "${mediationConfig.reportActiveCooldownInSec} seconds - " +
                        "last reported time: ${
                            userInfoSharedPreferences.getLong(
                                "report_timestamp",
                                Long.MIN_VALUE
                            ).takeIf { it != Long.MIN_VALUE }
                                ?.let { BenchmarkLogger.formatTimestamp(it )}
                                ?: "Never reported"
                        }."
            )
            return
        }

        // A null or empty report URL means nothing is built or sent.
        val jsonPostBodyProvider =mediationConfig.reportActiveUserUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            val adIdSafe =
                idUtils.getAdvertisingIdInfo(500L)
                    ?.advertisingId

            val publisherSuppliedId = userInfo.userId

            HttpClient
                .createHttpConnectionBuilder<Any?>(url)
                .withPostBodyProvider(
                    JsonPostBodyProvider(
                        JSONObject().apply {
                            runCatching {
                                adIdSafe
                                    ?.takeIf { it.isNotEmpty() }
                                    ?.let { put("device_id", it) }
                                // The publisher id is sent only when it is non-empty and differs
                                // from the advertising id. A failure while filling the body is
                                // swallowed, and the body keeps whatever was already put.
                                publisherSuppliedId
                                    ?.takeIf { it.isNotEmpty() && it != adIdSafe }
                                    ?.let { put("publisher_supplied_user_id", it) }
                            }
                        }
                    )
                )
                .withResponseHandler(ActiveUserResponseHandler(this))
        }

        // The request is built and triggered on the shared executor only when a URL was present.
        jsonPostBodyProvider?.build()?.trigger(executor)
    }
}
