/*
 * Maps callback codes 1 to 5 to their dispatch callback names; any other code, such as 0 or 6,
 * reaches throw null and raises a NullPointerException.
 */
package com.fyber.fairbid;

public final class CallbackNames {
    public static String getCallbackName(int i) {
        if (i == 1) {
            return "DispatchFailedToShowCallback";
        }
        if (i == 2) {
            return "DispatchShowCallback";
        }
        if (i == 3) {
            return "DispatchClosedCallback";
        }
        if (i == 4) {
            return "DispatchVirtualCurrencySuccessfulResponseCallback";
        }
        if (i == 5) {
            return "DispatchVirtualCurrencyErrorResponseCallback";
        }
        throw null;
    }
}
