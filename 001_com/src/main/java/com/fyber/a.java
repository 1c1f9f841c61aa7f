/*
 * Builds the SDK's per-app state: settings, the n9 and rs components, and d8 credentials that
 * carry the app id plus a device-wide generated user id kept in shared preferences. The
 * no-argument constructor makes the static fallback g with default settings and null components.
 * The two-argument constructor creates fresh components only when fd.b() passes; otherwise it logs
 * the unsupported device and reuses the default settings.
 */
package com.fyber;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.fyber.fairbid.d8;
import com.fyber.fairbid.e8;
import com.fyber.fairbid.fd;
import com.fyber.fairbid.fm;
import com.fyber.fairbid.fw;
import com.fyber.fairbid.n9;
import com.fyber.fairbid.rs;
import com.fyber.fairbid.wt;
import com.fyber.requesters.RequestError;
import com.fyber.utils.FyberLogger;

import java.util.UUID;

public final class a {
    public static final a g = new a();
    /**
     * Handler bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public static final Handler h = new Handler(Looper.getMainLooper());

    public final Fyber.Settings a;
    public fd b;
    public final n9 c_2;
    public e8 d;
    public d8 e;
    public rs f;

    public a() {
        this.a = Fyber.Settings.f;
        this.b = null;
        this.c_2 = null;
        this.d = e8.e;
    }

    public a(String appId, Context context) {
        if (fd.b()) {
            if (fm.b(21)) {
                CookieSyncManager.createInstance(context);
            }

            this.a = new Fyber.Settings();
            this.c_2 = new n9();
            this.f = new rs();
        } else {
            FyberLogger.outputLogInfoMessage("Configurations", RequestError.DEVICE_NOT_SUPPORTED.getDescription());
            this.a = Fyber.Settings.f;
            this.c_2 = null;
        }

        this.d = e8.e;
        d8 credentials = new d8(appId);
        // Reuse the stored generated user id, or create one (SHA1 of a random UUID when hashing works) and store it.
        String userId;
        synchronized (fw.class) {
            SharedPreferences preferences = context.getSharedPreferences("FyberPreferences", 0);
            String storedId = preferences.getString("STATE_GENERATED_USERID_KEY", null);
            if (storedId == null) {
                storedId = UUID.randomUUID().toString();
                String hashedId = wt.a(storedId, "SHA1");
                // A null or "nosha" result from wt.a keeps the raw UUID string as the id.
                if (hashedId != null && !hashedId.equals("nosha")) {
                    storedId = hashedId;
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("STATE_GENERATED_USERID_KEY", storedId);
                // commit writes synchronously while the lock is held, so a second construction
                // finds the stored id instead of making another.
                editor.commit();
            }
            userId = storedId;
        }
        credentials.b = userId;
        this.e = credentials;
    }

    /**
     * Both constructors start d at e8.e, so this is true only after d is reassigned.
     */
    public final boolean a() {
        return this.d != e8.e;
    }
}
