/* Stand-in for the Bigo Ads SDK's ConsentOptions (ad SDK); only the members this project calls. */
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR, CCPA
}
