/* Stand-in for Google Mobile Ads' AdActivity (ad SDK): the full-screen ad Activity the project looks for by type and name. */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
