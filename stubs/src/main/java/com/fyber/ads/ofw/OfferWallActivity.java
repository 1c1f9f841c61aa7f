/* Stand-in for the offer-wall SDK's OfferWallActivity (the maker's offer-wall SDK); a plain Activity the offer-wall Intent opens. */
package com.fyber.ads.ofw;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
