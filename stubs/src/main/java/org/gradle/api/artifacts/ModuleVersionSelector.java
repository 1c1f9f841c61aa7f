// Stand-in for Gradle's org.gradle.api.artifacts.ModuleVersionSelector (host type); only the members this project calls.
package org.gradle.api.artifacts;

public interface ModuleVersionSelector {
    String getGroup();

    String getName();
}
