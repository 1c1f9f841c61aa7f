/* Stand-in for the Marketplace bridge's MarketplaceAuctionParameters (the maker's Marketplace SDK); only the members this project calls.
 * Device and app values are read from the Context and the platform; values the stand-in cannot know are null. */
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MarketplaceAuctionParameters {
    private final Context context;

    MarketplaceAuctionParameters(Context context) {
        this.context = context;
    }

    public String getBundleId() {
        return context.getPackageName();
    }

    public boolean isLimitTrackingEnabled() {
        return false;
    }

    public List<Integer> getSupportedApis() {
        return null;
    }

    public List<Integer> getSupportedProtocols() {
        return null;
    }

    public int getHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public int getWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public List<String> getInputLanguages() {
        return Collections.singletonList(Locale.getDefault().toLanguageTag());
    }

    public String getMobileCountryCode() {
        int mcc = context.getResources().getConfiguration().mcc;
        return mcc == 0 ? null : String.valueOf(mcc);
    }

    public String getMobileNetworkCode() {
        int mnc = context.getResources().getConfiguration().mnc;
        return mnc == 0 ? null : String.valueOf(mnc);
    }

    public String getNetwork() {
        return null;
    }

    public String getLatitudeLongitude() {
        return null;
    }

    public String getVerticalAccuracy() {
        return null;
    }

    public String getHorizontalAccuracy() {
        return null;
    }

    public String getTimeAccuracy() {
        return null;
    }

    public String getCarrier() {
        return null;
    }

    public int getSupportedTypesBitwise() {
        return 15;
    }

    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject getMarketplaceEntry() {
        JSONObject entry = new JSONObject();
        try {
            entry.put("version", MarketplaceBridge.getVersion());
        } catch (JSONException ignored) {
        }
        return entry;
    }
}
