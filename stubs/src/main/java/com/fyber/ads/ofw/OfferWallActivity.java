/* Stand-in for the offer-wall SDK's OfferWallActivity (the maker's offer-wall SDK); the Activity the offer-wall Intent
 * opens. The user completes one offer in it, which earns the currencies VirtualCurrencyRequester reports, and closes
 * it a second later. */
package com.fyber.ads.ofw;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fyber.requesters.VirtualCurrencyRequester;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VirtualCurrencyRequester.offerCompleted();
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
    }
}
