/* Stand-in for the offer-wall SDK's UserConnection (the maker's offer-wall SDK): the value type User stores; constants for the
 * project's user-data values. */
package com.fyber.user;

public enum UserConnection {
    wifi, cellular
}
