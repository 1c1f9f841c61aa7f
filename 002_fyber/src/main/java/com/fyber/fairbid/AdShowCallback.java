/*
 * Show-stage callbacks added to AdLifecycle: a show failure, an impression and a close.
 */
package com.fyber.fairbid;

public interface AdShowCallback<ShowError> extends AdLifecycle {

    void onShowError2(ShowFailure showFailure);

    void onImpression();

    void onClose();

}
