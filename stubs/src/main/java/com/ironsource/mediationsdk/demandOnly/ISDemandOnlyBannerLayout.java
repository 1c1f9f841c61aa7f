/* Stand-in for the ironSource SDK's ISDemandOnlyBannerLayout (ad SDK); only the members this project calls.
 * A loaded banner puts its view (getBannerView) in the layout; once attached to a window it reports shown and a
 * click for its instance. */
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private ISDemandOnlyBannerListener listener;
    private String loadedInstanceId;
    private View bannerView;
    private boolean shown;

    public ISDemandOnlyBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    /** Called by the stand-in's IronSource with the outcome of loadISDemandOnlyBanner. */
    public void answerLoad(String instanceId, boolean noFill) {
        if (noFill) {
            if (listener != null) {
                listener.onBannerAdLoadFailed(instanceId,
                        new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
            }
            return;
        }
        loadedInstanceId = instanceId;
        if (bannerView == null) {
            bannerView = new FrameLayout(getContext());
            addView(bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (listener != null) {
            listener.onBannerAdLoaded(instanceId);
        }
        if (isAttachedToWindow()) {
            reportShown();
        }
    }

    public View getBannerView() {
        return bannerView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loadedInstanceId != null) {
            reportShown();
        }
    }

    private void reportShown() {
        if (!shown && listener != null) {
            shown = true;
            listener.onBannerAdShown(loadedInstanceId);
            listener.onBannerAdClicked(loadedInstanceId);
        }
    }
}
