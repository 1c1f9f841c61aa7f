/*
 * Marker subtype of AdListener2 that adds no methods of its own.
 */
package com.fyber.fairbid;

public interface AdEventListener2 extends AdListener2 {
}
