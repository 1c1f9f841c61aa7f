/*
 * Receives the answer to an Ignite credentials request: the decoded response or the exception
 * that stopped it. IgniteCredentialsRequester calls it on the main thread.
 */
package com.fyber.fairbid

import com.welsavel.onedt.igniteauth.network.protobuf.IgniteResponseOuterClass

internal interface IgniteAuthenticator {
    fun onIgniteCredentialsResult(igniteResponse: IgniteResponseOuterClass.IgniteResponse?, e: Exception?)
}
