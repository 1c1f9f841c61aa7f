/*
 * Passes the result of an Ignite credentials request on to igniteManager. An exception reports a
 * failure with its message, and a response reports success with its b and c fields. If there is
 * neither, a generic failure is reported. Every step, the successful ones included, is also logged
 * through authEventListener's onErrorMessage.
 */
package com.fyber.fairbid

import com.welsavel.ignite.authenticator.IgniteManager
import com.welsavel.onedt.igniteauth.network.protobuf.IgniteResponseOuterClass.IgniteResponse

/**
 * This is just a class implementing IgniteHttpClient.ResponseCallback
 * It is a callback to Ignite to handle when credentials arrive/error.
 */
internal class IgniteAuthCallback(authEventListener: AuthEventListener) : IgniteHttpClient.ResponseCallback {

    /**
     * If this is still null when onResult runs, the outcome is only logged, because the safe calls
     * skip the manager.
     */
    var igniteManager: IgniteManager? = null
    private val authEventListener: ResultCallback = authEventListener

    override fun onResult(igniteResponse: IgniteResponse?, exception: Exception?) {
        authEventListener.onErrorMessage(
            "(callback) onIgniteCredentialsResult: exception: $exception || igniteResponse: $igniteResponse"
        )

        if (exception != null) {
            // An exception with a null message still produces a non-null failure reason.
            val failureReason = exception.message ?: "exception has no message"
            authEventListener.onErrorMessage(
                "(calling) mIgniteManager?.onCredentialsRequestFailed($failureReason)"
            )
            igniteManager?.onCredentialsRequestFailed(failureReason)
        } else if (igniteResponse != null) {
            authEventListener.onErrorMessage("(api - interpreted) onIgniteCredentialsResult returned a valid response")
            authEventListener.onErrorMessage(
                "(calling) mIgniteManager?.onCredentialsRequestSuccess(" +
                        "igniteResponse.clientId: ${igniteResponse.b}, " +
                        "igniteResponse.clientSecret: ***)"
            )
            igniteManager?.onCredentialsRequestSuccess(igniteResponse.b, igniteResponse.c)
        } else {
            authEventListener.onErrorMessage("(api - interpreted) onIgniteCredentialsResult returned an invalid response (null) but also no exception \uD83E\uDD37\u200D")
            val failureReason = "Credentials request failed"
            authEventListener.onErrorMessage(
                "(calling) mIgniteManager?.onCredentialsRequestFailed($failureReason)"
            )
            igniteManager?.onCredentialsRequestFailed(failureReason)
        }
    }
}
