/*
 * Functional interface that builds an INetworkAdapter from the activity and context providers,
 * screen utilities, a scheduled executor, a UI executor and the user. Because it is a fun
 * interface, a factory can be supplied as a lambda.
 */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextProvider
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal fun interface AdapterFactoryService {
    fun createAdapter(
        activityProvider: ActivityProvider,
        contextProvider: ContextProvider,
        screenUtils: ScreenUtils,
        scheduledExecutorService: ScheduledExecutorService,
        uiExecutorService: ExecutorService,
        user: IUser
    ): INetworkAdapter
}
