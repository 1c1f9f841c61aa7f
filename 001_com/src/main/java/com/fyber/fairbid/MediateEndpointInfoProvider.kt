/*
 * Acts on the headers of every /mediate answer: when the backend asks for the Test Suite on this
 * device (header X-FairBid-TestSuite: open), it opens it on the activity in the foreground, on the
 * main thread, unless it is open already.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class MediateEndpointInfoProvider(
    private val mainThreadExecutor: HandlerExecutorService,
    private val executorService: ScheduledThreadPoolExecutor,
    private val activityProvider: ContextReference,
    private val testSuiteUtils: TestSuiteUtils
) {

    fun handleHeaders(headers: Map<String, List<String>>) {
        val testSuiteAction = headers.entries
            .firstOrNull { it.key.equals(TEST_SUITE_HEADER, ignoreCase = true) }
            ?.value?.firstOrNull()
        if (testSuiteAction.equals(OPEN, ignoreCase = true) && !testSuiteUtils.testSuiteOpenedState) {
            mainThreadExecutor.execute {
                val activity = activityProvider.getForegroundActivity()
                if (activity != null) {
                    testSuiteUtils.openTestSuite(activity, InvocationSource.API)
                } else {
                    Logger.debug("MediateEndpointInfoProvider - no foreground activity to open the Test Suite on")
                }
            }
        }
    }

    private companion object {
        const val TEST_SUITE_HEADER = "X-FairBid-TestSuite"
        const val OPEN = "open"
    }
}

/**
 * The name the /mediate requester gives what runs after each answer.
 */
internal typealias PostMediateActions = MediateEndpointInfoProvider
