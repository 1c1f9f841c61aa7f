/* Stand-in for the myTarget SDK's MyTargetActivity (ad SDK): the Activity class the project probes for. */
package com.my.target.common;

import android.app.Activity;

public class MyTargetActivity extends Activity {
}
