/* Stand-in for the Tapjoy SDK's TJActionRequest (ad SDK): the type of the purchase and reward request callbacks' argument. */
package com.tapjoy;

public interface TJActionRequest {
}
