/*
 * Gathers mediation network adapters in two ways: factoryLoader builds adapter instances from
 * every AdapterFactoryService that java.util.ServiceLoader finds, while scan returns adapter
 * classes, made up of a fixed built-in list plus classes named at runtime in additionalAdapters.
 * Neither path fails as a whole. Anything that throws is dropped, so each result holds only what
 * loaded. scan reads additionalAdapters on every call, so entries must be added before that call
 * to be included.
 */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.ContextProvider
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.mediation.adapter.amazon.AmazonAdapter
import com.fyber.fairbid.sdk.mediation.adapter.applovin.AppLovinAdapter
import com.fyber.fairbid.sdk.mediation.adapter.bigoads.BigoAdsAdapter
import com.fyber.fairbid.sdk.mediation.adapter.chartboost.ChartboostAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.admob.AdMobAdapter
import com.fyber.fairbid.sdk.mediation.adapter.google.gam.GAMAdapter
import com.fyber.fairbid.sdk.mediation.adapter.hyprmx.HyprmxAdapter
import com.fyber.fairbid.sdk.mediation.adapter.inmobi.InMobiAdapter
import com.fyber.fairbid.sdk.mediation.adapter.ironsource.IronSourceAdapter
import com.fyber.fairbid.sdk.mediation.adapter.meta.MetaAdapter
import com.fyber.fairbid.sdk.mediation.adapter.mintegral.MintegralAdapter
import com.fyber.fairbid.sdk.mediation.adapter.ogury.OguryAdapter
import com.fyber.fairbid.sdk.mediation.adapter.pangle.PangleAdapter
import com.fyber.fairbid.sdk.mediation.adapter.unityads.UnityAdsAdapter
import com.fyber.fairbid.sdk.mediation.adapter.verve.VerveAdapter
import com.fyber.fairbid.sdk.mediation.adapter.vungle.VungleAdapter
import java.util.ServiceLoader
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

object AdapterScanner {

    /**
     * Each pair holds a fully qualified class name and a network label. The label is used only in
     * the debug message when the class can't be loaded. The list is a plain MutableList with no
     * synchronization.
     */
    val additionalAdapters: MutableList<Pair<String, String>> = mutableListOf()

    internal fun factoryLoader(
        activityProvider: ActivityProvider,
        contextProvider: ContextProvider,
        screenUtils: ScreenUtils,
        scheduledExecutorService: ScheduledExecutorService,
        uiExecutorService: ExecutorService,
        user: IUser
    ): List<INetworkAdapter> {
        // ServiceLoader is reloaded on each call, so every call creates new adapter instances.
        // They come in discovery order, and each factory receives the same dependencies.
        return ArrayList<INetworkAdapter>().apply {
            ServiceLoader.load(AdapterFactoryService::class.java).forEach { service ->
                // A factory that fails to create its adapter is skipped
                runCatching {
                    service.createAdapter(
                        activityProvider,
                        contextProvider,
                        screenUtils,
                        scheduledExecutorService,
                        uiExecutorService,
                        user
                    )
                }.getOrNull()?.let {
                    add(it)
                }
            }
        }
    }

    fun scan(): List<Class<out NetworkAdapter>> {
        val builtinAdapters = listOf(
            AdMobAdapter::class.java,
            AmazonAdapter::class.java,
            AppLovinAdapter::class.java,
            BigoAdsAdapter::class.java,
            ChartboostAdapter::class.java,
            GAMAdapter::class.java,
            HyprmxAdapter::class.java,
            InMobiAdapter::class.java,
            IronSourceAdapter::class.java,
            MetaAdapter::class.java,
            MintegralAdapter::class.java,
            OguryAdapter::class.java,
            PangleAdapter::class.java,
            UnityAdsAdapter::class.java,
            VerveAdapter::class.java,
            VungleAdapter::class.java
        )

        // Built-in classes always come first. Each extra name is resolved with Class.forName and
        // must subclass NetworkAdapter, or asSubclass throws ClassCastException. Missing or
        // mistyped names are filtered out, so the result always holds at least the sixteen
        // built-in classes. No deduplication is done, so a name already built in appears twice.
        return builtinAdapters + additionalAdapters.map { (className, network) ->
            runCatching {
                Class.forName(className).asSubclass(NetworkAdapter::class.java)
            }.onFailure {
                Logger.debug(
                    "AdapterScanner - failed to load $network\n${it.stackTraceToString()}"
                )
            }.getOrNull()
        }.filterNotNull()
    }

}
