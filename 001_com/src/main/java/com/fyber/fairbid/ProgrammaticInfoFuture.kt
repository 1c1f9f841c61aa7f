/*
 * A task that, when run, completes itself with one network's programmatic bidding info (or null
 * when none could be had); it is submitted to an executor and then waited on as a future.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo

abstract class ProgrammaticInfoFuture : SettableFuture<ProgrammaticNetworkInfo>(), Runnable
