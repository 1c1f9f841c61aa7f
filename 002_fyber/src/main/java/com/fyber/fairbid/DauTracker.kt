/*
 * Groups the mediation config, clock, executor, id provider, user info and a private preferences
 * file into one holder for DAU tracking, with no logic of its own.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.mediation.config.MediationConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class DauTracker(
    context: Context,
    val mediationConfig: MediationConfig,
    val clockHelper: Utils.ClockHelper,
    executor: ScheduledThreadPoolExecutor,
    idUtils: IdUtils,
    val userInfo: IUser
) {

    /**
     * Exposes the scheduled pool only through the plain ExecutorService interface.
     */
    val executor: ExecutorService = executor

    val idProvider: IdProvider = idUtils

    /**
     * Opened once, at construction, in private mode under a fixed file name.
     */
    val dauPrefs: SharedPreferences =
        context.getSharedPreferences("fairbid.dau", Context.MODE_PRIVATE)
}
