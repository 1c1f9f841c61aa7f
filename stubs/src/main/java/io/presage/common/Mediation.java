/* Stand-in for the Ogury SDK's (older API) Mediation (ad SDK): the mediation name and version handed to each ad. */
package io.presage.common;

public class Mediation {
    private final String name;
    private final String version;

    public Mediation(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
