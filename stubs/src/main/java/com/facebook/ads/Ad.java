/* Stand-in for the Meta Audience Network SDK's Ad (ad SDK); only the members this project calls. */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
