/*
 * Reacts to connection and authentication callbacks from the Ignite authentication service and
 * logs each one through the OdtRetrieverLogger. A successful connection builds a credentials
 * request from the package name and app signature and sends it, with
 * igniteCredentialsResponseListener receiving the answer. A connection failure, an authentication
 * failure and the unsupported state each report their own DtidResultCode through
 * onOdtRequestFailed. A successful authentication is only logged.
 */
package com.fyber.fairbid

import android.content.ComponentName
import android.os.IBinder

import com.welsavel.ignite.authenticator.listeners.api.AuthenticationServiceListener

internal class IgniteServiceCallback(
        private val igniteAuthenticationEventListener: OdtRetrieverLogger,
        private val packageName: String,
        private val appSignature: String,
        private val igniteCredentialsResponseListener: IgniteCredentialsCallback
) : AuthenticationServiceListener {
    private val igniteCredentialsRequestHandlerProxy = IgniteCredentialsRequestHandlerProxy()

    override fun onIgniteServiceConnected(componentName: ComponentName, binder: IBinder?) {
        // The binder may be null; it is only logged here and never passed on.
        igniteAuthenticationEventListener.logDebug("(callback) onIgniteServiceConnected: componentName: $componentName with binder : $binder")

        igniteAuthenticationEventListener.logDebug("(calling) IgniteCredentialsRequestHandler.requestCredentials: packageName: $packageName; appSignature: $appSignature")
        // The request is only sent when it could be built
        IgniteCredentialsRequester.createRequest(
                packageName,
                appSignature,
                igniteCredentialsResponseListener
        )?.let {
            // The same response listener is handed to both building and sending the request.
            IgniteCredentialsRequester.sendRequest(it, igniteCredentialsResponseListener)
        }
    }

    override fun onIgniteServiceConnectionFailed(error: String) {
        igniteAuthenticationEventListener.logDebug("(callback) onIgniteServiceConnectionFailed: $error")

        // also binds the result code as it, so the log line and the failure report use the same
        // code.
        DtidResultCode.IGNITE_CONNECTION_FAILED.also {
            igniteAuthenticationEventListener.logDebug("$it: Ignite seems to be present in the device but it was not possible to establish a connection.")

            igniteAuthenticationEventListener.onOdtRequestFailed(it)
        }
    }

    override fun onIgniteServiceAuthenticated(componentName: String) {
        igniteAuthenticationEventListener.logDebug("(callback) onIgniteServiceAuthenticated: $componentName")
        // Nothing to do.
    }

    override fun onIgniteServiceAuthenticationFailed(error: String) {
        igniteAuthenticationEventListener.logDebug("(callback) onIgniteServiceAuthenticationFailed: $error")

        // Same pattern as a connection failure but with a distinct result code, so the two failure
        // paths stay apart downstream.
        DtidResultCode.IGNITE_SERVICE_AUTH_FAILED.also {
            igniteAuthenticationEventListener.logDebug("$it: Ignite is installed on this device, this app is 'provisioned' but it was not possible to create an authenticated session. \nThere is probably a mismatch between the version/environment of Ignite running on this device and the environment in which this app was provisioned.\nAlternatively, there may be a problem with the way you've signed your app i.e., its signature may differ from the one 'provisioned'")
            igniteAuthenticationEventListener.onOdtRequestFailed(it)
        }
    }

    override fun onOdtUnsupported() {
        igniteAuthenticationEventListener.logDebug("(callback) onOdtUnsupported")
        // Unlike the other failure paths, only the callback name is logged before the code is
        // reported.
        igniteAuthenticationEventListener.onOdtRequestFailed(DtidResultCode.ODT_NOT_SUPPORTED)
    }
}
