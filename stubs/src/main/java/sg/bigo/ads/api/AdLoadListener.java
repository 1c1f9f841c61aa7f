/* Stand-in for the Bigo Ads SDK's AdLoadListener (ad SDK); only the members this project calls. */
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onError(AdError error);

    void onAdLoaded(T ad);
}
