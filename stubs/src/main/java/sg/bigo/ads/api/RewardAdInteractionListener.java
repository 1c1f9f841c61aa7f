/* Stand-in for the Bigo Ads SDK's RewardAdInteractionListener (ad SDK); only the members this project calls. */
package sg.bigo.ads.api;

public interface RewardAdInteractionListener extends AdInteractionListener {
    void onAdRewarded();
}
