/*
 * Reacts to the Ignite authentication service's connection callbacks and reports each one as a
 * text message to the event listener. When the service connects, it builds a credentials request
 * from the package name and app signature and sends it, with responses going to the credentials
 * response listener. Connection failure, authentication failure and ODT-unsupported also report a
 * distinct IgniteError code after their messages. Successful authentication produces only a
 * message, with no code.
 */
package com.fyber.fairbid

import android.content.ComponentName
import android.os.IBinder

import com.welsavel.ignite.authenticator.listeners.api.AuthenticationServiceListener

internal class IgniteAuthenticationHandler(
    private val eventListener: IgniteAuthEventListener,
    private val packageName: String,
    private val appSignature: String,
    private val credentialsResponseListener: IgniteCredentialsResponseListener,
    private val credentialsRequestHandlerProxy: IgniteCredentialsRequestHandlerProxy
) : AuthenticationServiceListener {
    /**
     * Both arguments are nullable and are only interpolated into the message, so a null value is
     * printed as "null" rather than failing.
     */
    override fun onIgniteServiceConnected(componentName: ComponentName?, binder: IBinder?) {
        eventListener.onErrorMessage("(callback) onIgniteServiceConnected: componentName: $componentName with binder : $binder")

        eventListener.onErrorMessage("(calling) IgniteCredentialsRequestHandler.requestCredentials: " +
                "packageName: $packageName; appSignature: $appSignature")
        // The credentials request is only sent when one could be built
        val credentialsRequest = IgniteCredentialsRequester.buildRequest(packageName, appSignature, credentialsResponseListener)
        if (credentialsRequest != null) {
            IgniteCredentialsRequester.sendRequest(credentialsRequest, credentialsResponseListener)
        }
    }

    override fun onIgniteServiceConnectionFailed(errorMessage: String?) {
        eventListener.onErrorMessage("(callback) onIgniteServiceConnectionFailed: $errorMessage")

        // The error value's string form prefixes the explanatory message, and the same value is
        // then passed to onErrorCode, so the listener gets the text first and the code second.
        val message = IgniteError.IGNITE_CONNECTION_FAILED
        eventListener.onErrorMessage("$message: Ignite seems to be present in the device but it was not possible to establish a connection.")
        eventListener.onErrorCode(message)
    }

    override fun onIgniteServiceAuthenticated(successMessage: String?) {
        eventListener.onErrorMessage("(callback) onIgniteServiceAuthenticated: $successMessage")
    }

    override fun onIgniteServiceAuthenticationFailed(errorMessage: String?) {
        eventListener.onErrorMessage("(callback) onIgniteServiceAuthenticationFailed: $errorMessage")

        // Same message-then-code order as the connection failure, but with the
        // authentication-failure code and a longer explanation.
        val message = IgniteError.IGNITE_SERVICE_AUTH_FAILED
        eventListener.onErrorMessage("$message: Ignite is installed on this device, this app is 'provisioned' but it was not possible to create an authenticated session. \nThere is probably a mismatch between the version/environment of Ignite running on this device and the environment in which this app was provisioned.\nAlternatively, there may be a problem with the way you've signed your app i.e., its signature may differ from the one 'provisioned'")
        eventListener.onErrorCode(message)
    }

    /**
     * Unlike the other failure callbacks, this one sends only the short callback message before
     * the code.
     */
    override fun onOdtUnsupported() {
        eventListener.onErrorMessage("(callback) onOdtUnsupported")
        eventListener.onErrorCode(IgniteError.ODT_NOT_SUPPORTED)
    }
}
