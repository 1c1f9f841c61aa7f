/* Stand-in for the myTarget SDK's Reward (ad SDK); only the members this project calls. */
package com.my.target.ads;

public class Reward {
    private final String type;

    public Reward(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
