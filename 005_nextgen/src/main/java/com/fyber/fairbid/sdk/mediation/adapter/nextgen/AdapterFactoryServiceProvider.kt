/*
 * Creates this network's mediation adapter when the host's factory service asks for one. It logs a
 * debug line and returns a new adapter wired to the supplied providers, scheduler and user.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen

import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.adapter.AdapterFactoryService
import com.fyber.fairbid.mediation.adapter.INetworkAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

internal class AdapterFactoryServiceProvider : AdapterFactoryService {
    override fun createAdapter(
        activityProvider: ActivityProvider,
        contextProvider: ContextProvider,
        screenUtils: ScreenUtils,
        scheduledExecutorService: ScheduledExecutorService,
        uiExecutorService: ExecutorService,
        user: IUser
    ): INetworkAdapter {
        Logger.debug("AdapterFactoryServiceProvider - GMA Next-Gen adapter v.1.0.0")
        // Each call builds a fresh adapter. The test-device set in the adapter's companion is
        // still shared by every instance created here.
        return NextGenNetworkAdapter(
            activityProvider, contextProvider, screenUtils, scheduledExecutorService, user
        )
    }
}
