// Stand-in for the Android Gradle Plugin's com.android.build.api.transform.JarInput (host type); only the members this project calls.
package com.android.build.api.transform;

import java.io.File;

public interface JarInput {
    String getName();

    File getFile();
}
