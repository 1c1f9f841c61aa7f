/* Stand-in helper for the myTarget SDK (ad SDK): the IAdLoadingError its ads report. */
package com.my.target.ads;

import com.my.target.common.models.IAdLoadingError;

final class LoadingError implements IAdLoadingError {
    private final String message;

    LoadingError(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
