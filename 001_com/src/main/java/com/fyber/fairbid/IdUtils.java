/*
 * Device identifiers for the requests and events of FairBid: the advertising id (looked up once
 * in the background when this is built, then read with a timeout), the app set id and the Amazon
 * advertising id. The advertising id is withheld while the TCF consent blocks the SDK or the
 * publisher disabled it.
 */
package com.fyber.fairbid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

public class IdUtils {

    protected final ContextReference contextReference;
    protected final ContextReference activityProvider;
    protected final PrivacyState privacyState;
    /**
     * Asked at every lookup, so a consent change applies to the next one.
     */
    protected final Function0<Boolean> isTcfBlocked;
    protected Future<AdvertisingIdInfo> advertisingIdFuture;
    /**
     * The last advertising id read; kept when a later lookup fails or times out.
     */
    protected AdvertisingIdInfo advertisingIdInfo;

    public IdUtils(ContextReference contextReference,
                   ContextReference activityProvider,
                   PrivacyState privacyState,
                   ScheduledExecutorService executorService,
                   Callable<AdvertisingIdInfo> advertisingIdCallable,
                   Function0<Boolean> isTcfBlocked) {
        this.contextReference = contextReference;
        this.activityProvider = activityProvider;
        this.privacyState = privacyState;
        this.isTcfBlocked = isTcfBlocked;
        this.advertisingIdFuture = executorService.submit(advertisingIdCallable);
    }

    public Context getContext() {
        return contextReference.getApplicationContext();
    }

    /**
     * Waits up to timeoutMillis for the advertising id. Null when it is blocked, disabled or was
     * never found.
     */
    public AdvertisingIdInfo getAdvertisingIdInfo(long timeoutMillis) {
        if (isTcfBlocked.invoke() || privacyState.isAdvertisingIdDisabled()) {
            return null;
        }
        try {
            if (advertisingIdFuture != null) {
                advertisingIdInfo = advertisingIdFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            Logger.trace(e);
        }
        return advertisingIdInfo;
    }

    /**
     * The app set id from Google Play services, when the app ships its app set client; null
     * otherwise or when it is not known within timeoutMillis.
     */
    public AppSetIdInfo getAppSetIdInfo(long timeoutMillis) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        try {
            Class<?> appSet = Class.forName("com.google.android.gms.appset.AppSet");
            Object client = appSet.getMethod("getClient", Context.class).invoke(null, context);
            Object task = client.getClass().getMethod("getAppSetIdInfo").invoke(client);
            Class<?> tasks = Class.forName("com.google.android.gms.tasks.Tasks");
            Class<?> taskClass = Class.forName("com.google.android.gms.tasks.Task");
            Method await = tasks.getMethod("await", taskClass, long.class, TimeUnit.class);
            Object info = await.invoke(null, task, timeoutMillis, TimeUnit.MILLISECONDS);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            int scope = (Integer) info.getClass().getMethod("getScope").invoke(info);
            if (id == null) {
                return null;
            }
            return new AppSetIdInfo(id, scope == 2 ? "developer" : "app");
        } catch (Throwable t) {
            Logger.debug("IdUtils - the app set id is not available: " + t);
            return null;
        }
    }

    /**
     * The advertising id that Amazon devices keep in the secure settings; null elsewhere.
     */
    public String getAmazonDeviceId() {
        Context context = getContext();
        if (context == null || !isAmazonDevice()) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
