/* Stand-in for the Ignite authenticator's AuthenticationServiceListener (the maker's Ignite sign-in service); only the members this project calls. */
package com.welsavel.ignite.authenticator.listeners.api;

import android.content.ComponentName;
import android.os.IBinder;

public interface AuthenticationServiceListener {
    void onIgniteServiceConnected(ComponentName componentName, IBinder binder);

    void onIgniteServiceConnectionFailed(String error);

    void onIgniteServiceAuthenticated(String componentName);

    void onIgniteServiceAuthenticationFailed(String error);

    void onOdtUnsupported();
}
