/*
 * Empty final class that declares no fields, methods or explicit constructors.
 */
package com.fyber.fairbid;

public final class NoOpBridge {
}
