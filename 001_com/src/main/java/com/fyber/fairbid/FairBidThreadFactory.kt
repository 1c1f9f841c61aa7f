package com.fyber.fairbid

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * This ThreadFactory names the threads of the SDK's thread pool descriptively
 */
internal class FairBidThreadFactory : ThreadFactory {
    private val threadCount = AtomicInteger()
    /**
     * The counter starts at 0 and is atomic, so concurrent calls get distinct names:
     * FairBidThreadPool-0, FairBidThreadPool-1, and so on.
     */
    override fun newThread(r: Runnable): Thread {
        return Thread(r, "FairBidThreadPool-" + threadCount.getAndIncrement())
    }
}
