/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.fyber.fairbid.sdk.mediation.adapter.nextgen;

public final class AdapterCompanion {
}
