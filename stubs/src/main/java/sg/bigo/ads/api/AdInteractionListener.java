/* Stand-in for the Bigo Ads SDK's AdInteractionListener (ad SDK); only the members this project calls. */
package sg.bigo.ads.api;

public interface AdInteractionListener {
    void onAdError(AdError error);

    void onAdImpression();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
