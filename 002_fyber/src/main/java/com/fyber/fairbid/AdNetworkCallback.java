/*
 * Adds no members; it only gives AdListener2 this name.
 */
package com.fyber.fairbid;

public interface AdNetworkCallback extends AdListener2 {
}
