/*
 * Holds the parsed mediation configuration that other code reads. init fills every field from a
 * FullConfig and then completes loadedFuture, and isLoaded reports that future's value.
 * refreshConfig later replaces only the exchange data and the report URL, leaving the rest as init
 * set it. Reading a lateinit field before init throws.
 */
package com.fyber.fairbid.mediation.config

import com.fyber.fairbid.ErrorConfiguration
import com.fyber.fairbid.FullConfig
import com.fyber.fairbid.NetworksConfig
import com.fyber.fairbid.RefreshedConfig
import com.fyber.fairbid.SdkConfiguration2
import com.fyber.fairbid.SessionConfig
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration

/**
 * Wrapper class that helps keep tab on the parsed mediation responses.
 */
class MediationConfig {
    /**
     * Completed with true by init; isLoaded falls back to false while it has no value.
     */
    val loadedFuture: SettableFuture<Boolean> = SettableFuture.create<Boolean>()
    lateinit var sdkConfiguration: SdkConfiguration2
        private set

    /**
     * The SDK configuration, or null while init has not run yet.
     */
    val sdkConfigNullable: SdkConfiguration2?
        get() = if (::sdkConfiguration.isInitialized) sdkConfiguration else null
    internal lateinit var networksConfiguration: NetworksConfig
        private set
    lateinit var exchangeData: Map<String, Any?>
    var reportActiveUserUrl: String? = null
        private set
    var reportActiveCooldownInSec: Int? = null
        private set
    lateinit var adapterConfigurations: List<AdapterConfiguration>
    var isTestSuitePopupEnabled: Boolean = true
        private set
    var errorConfiguration: ErrorConfiguration? = null
        private set

    /**
     * Passes SessionConfig(null) and 1800 as the fallbacks for when no user_sessions or
     * background_timeout value is set; this still needs init to have run.
     */
    val sessionBackgroundTimeoutInSeconds: Long
        get() = sdkConfiguration.get("user_sessions", SessionConfig(null))
                .get("background_timeout", 1800).toLong()

    val isLoaded: Boolean
        get() = loadedFuture.getValueOrDefault(false) as Boolean

    internal fun init(config: FullConfig) {
        this.sdkConfiguration = config.sdkConfig
        this.networksConfiguration = config.networksConfiguration
        this.exchangeData = config.exchangeData
        this.reportActiveUserUrl = config.reportActiveUserUrl
        this.reportActiveCooldownInSec = config.reportActiveCooldownInSec
        this.adapterConfigurations = config.adapterConfigurations
        this.isTestSuitePopupEnabled = config.testSuitePopupEnabled
        this.errorConfiguration = config.errorConfiguration

        // Completed last, so isLoaded turns true only after every field above is assigned.
        loadedFuture.set(true)
    }

    /**
     * Can run before init, since it only assigns the two fields and reads nothing lateinit.
     */
    fun refreshConfig(config: RefreshedConfig) {
        this.exchangeData = config.exchangeData
        this.reportActiveUserUrl = config.reportActiveUserUrl
    }
}
