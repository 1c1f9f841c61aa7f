/*
 * The identifiers an SDK session is tracked by: the install id, made once per installation, and
 * the id of the current session. Java, so that Kotlin callers may read them as properties too.
 */
package com.fyber.fairbid;

public interface TrackingIdentifiers {
    String getInstallId();

    String getSessionId();
}
