/* Stand-in for the Marketplace SDK's MediaView (the maker's Marketplace SDK); only the members this project calls. */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
