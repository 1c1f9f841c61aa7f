/* Stand-in for the Ignite authenticator's IgniteManager (the maker's Ignite sign-in service); only the members this project calls.
 * authenticate() reports a connected service on the main thread, so the caller requests credentials; a credentials
 * success sets the one-DT id (derived from the client id and secret), reports the session authenticated and logs
 * "IgniteManager : setting one dt entity"; a credentials failure reports the authentication failed. */
package com.welsavel.ignite.authenticator;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welsavel.ignite.authenticator.listeners.api.AuthenticationServiceListener;
import com.welsavel.ignite.authenticator.logger.ILogger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IgniteManager {
    private final Context context;
    private final ILogger logger;
    private final AuthenticationServiceListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String odt;

    public IgniteManager(Context context, ILogger logger, boolean flag, AuthenticationServiceListener listener) {
        this.context = context;
        this.logger = logger;
        this.listener = listener;
    }

    private ComponentName component() {
        return new ComponentName(context.getPackageName(), IgniteManager.class.getName());
    }

    public void authenticate() {
        logger.d("IgniteManager : authenticate");
        mainHandler.post(() -> listener.onIgniteServiceConnected(component(), null));
    }

    public void onCredentialsRequestSuccess(String clientId, String clientSecret) {
        String seed = clientId + ":" + clientSecret;
        odt = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        mainHandler.post(() -> {
            listener.onIgniteServiceAuthenticated(component().flattenToString());
            logger.i("IgniteManager : setting one dt entity");
        });
    }

    public void onCredentialsRequestFailed(String error) {
        mainHandler.post(() -> listener.onIgniteServiceAuthenticationFailed(error));
    }

    public String getOdt() {
        return odt;
    }
}
