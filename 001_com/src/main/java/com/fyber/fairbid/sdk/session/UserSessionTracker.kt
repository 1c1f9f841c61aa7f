/*
 * Counts what happens in the user sessions: auctions, and the impressions, clicks and completions
 * of the ads shown (it listens to the ad lifecycle events). allSessions gives the current session
 * and the stored past ones, at most as many as the configuration's max_num_sessions.
 */
package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.AdEvent
import com.fyber.fairbid.AdShowRequest
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.Executor

class UserSessionTracker(
    private val executor: Executor,
    private val clockHelper: Utils.ClockHelper,
    private val userSessionManager: UserSessionManager,
    private val storage: UserSessionStorage
) : EventStream.EventListener<AdEvent> {

    @Volatile
    private var maxSessions = DEFAULT_MAX_SESSIONS

    /**
     * The stored sessions, read once in the background.
     */
    @Volatile
    private var pastSessions: List<UserSession> = emptyList()

    init {
        executor.execute { pastSessions = storage.loadSessions() }
    }

    val currentSession: UserSession
        get() = userSessionManager.currentSession

    val allSessions: List<UserSession>
        get() = (listOf(currentSession) + pastSessions).take(maxSessions)

    /**
     * Applies the max_num_sessions of the configuration.
     */
    fun init(maxNumSessions: Int) {
        maxSessions = maxNumSessions
    }

    /**
     * Starts a new session; the one that ends joins the past sessions.
     */
    fun start() {
        executor.execute {
            val ended = currentSession
            ended.lastActiveTimestamp = clockHelper.currentTimeMillis
            userSessionManager.startNewSession(maxSessions)
            pastSessions = (listOf(ended) + pastSessions).take(maxSessions)
        }
    }

    fun trackAuction() = touch().addAuction()

    fun trackImpression(adType: Constants.AdType) = touch().addImpression(adType)

    fun trackClick(adType: Constants.AdType) = touch().addClick(adType)

    fun trackCompletion() = touch().addCompletion()

    /**
     * The app went to the background: the session was active until now, and it is stored so it is
     * not lost if the process ends.
     */
    fun trackBackground() {
        val session = touch()
        executor.execute { storage.storeSession(session, maxSessions) }
    }

    /**
     * Counts the impression, the clicks and the completion of every ad that is shown.
     */
    override fun onEvent(event: AdEvent) {
        if (event !is AdShowRequest) return
        val adType = event.adType
        val adDisplay = event.adDisplay
        adDisplay.adDisplayedListener.addListener({ displayed, _ ->
            if (displayed == true) trackImpression(adType)
        }, executor)
        adDisplay.clickEventStream.addListener({ trackClick(adType) }, executor)
        adDisplay.rewardListener.addListener({ rewarded, _ ->
            if (rewarded == true) trackCompletion()
        }, executor)
    }

    private fun touch(): UserSession =
        currentSession.also { it.lastActiveTimestamp = clockHelper.currentTimeMillis }

    companion object {
        private const val DEFAULT_MAX_SESSIONS = 10
    }
}
