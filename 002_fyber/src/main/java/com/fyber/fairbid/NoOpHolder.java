/*
 * An empty final class that declares no fields, constructors or methods.
 */
package com.fyber.fairbid;

public final class NoOpHolder {
}
