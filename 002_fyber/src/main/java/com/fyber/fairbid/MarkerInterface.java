/*
 * Interface with no methods, usable only as a type tag.
 */
package com.fyber.fairbid;

public interface MarkerInterface {
}
