// Stand-in for Gradle's org.gradle.api.artifacts.DependencyResolveDetails (host type); only the members this project calls.
package org.gradle.api.artifacts;

public interface DependencyResolveDetails {
    ModuleVersionSelector getRequested();
}
