/*
 * Receives the outcome of an Ignite credentials request and forwards it to igniteManager as a
 * success or a failure. Every step is logged through the given logger.
 */
package com.fyber.fairbid

import com.welsavel.ignite.authenticator.IgniteManager
import com.welsavel.onedt.igniteauth.network.protobuf.IgniteResponseOuterClass

internal class IgniteCredentialsCallback(private val igniteAuthenticationEventListener: OdtRetrieverLogger) :
    IgniteAuthenticator {
    /**
     * Must be set before the callback arrives. While it is null, both outcomes are logged but
     * silently dropped.
     */
    var igniteManager: IgniteManager? = null

    override fun onIgniteCredentialsResult(
        igniteResponse: IgniteResponseOuterClass.IgniteResponse?,
        e: Exception?
    ) {
        igniteAuthenticationEventListener.logDebug("(callback) onIgniteCredentialsResult: exception: $e || igniteResponse: $igniteResponse")
        when {
            // An exception takes precedence even if a response also arrived. A null message is
            // replaced, so the failure call always gets text.
            e != null -> {
                val errorMessage = e.message ?: "exception has no message"
                igniteAuthenticationEventListener.logDebug("(calling) mIgniteManager?.onCredentialsRequestFailed($errorMessage)")
                igniteManager?.onCredentialsRequestFailed(errorMessage)
            }

            igniteResponse != null -> {
                igniteAuthenticationEventListener.logDebug("(api - interpreted) onIgniteCredentialsResult returned a valid response")
                // Only the client id is logged; the secret is masked.
                igniteAuthenticationEventListener.logDebug("(calling) mIgniteManager?.onCredentialsRequestSuccess(igniteResponse.clientId: ${igniteResponse.b}, igniteResponse.clientSecret: <hidden>)")
                igniteManager?.onCredentialsRequestSuccess(
                    igniteResponse.b,
                    igniteResponse.c
                )
            }

            else -> {
                igniteAuthenticationEventListener.logDebug("(api - interpreted) onIgniteCredentialsResult returned an invalid response (null) but also no exception \ud83e\udd37\u200d")
                // Getting neither a response nor an exception is still treated as a failure, with
                // a fixed message.
                val errorMessage = "Credentials request failed"
                igniteAuthenticationEventListener.logDebug("(calling) mIgniteManager?.onCredentialsRequestFailed($errorMessage)")
                igniteManager?.onCredentialsRequestFailed(errorMessage)
            }
        }
    }
}
