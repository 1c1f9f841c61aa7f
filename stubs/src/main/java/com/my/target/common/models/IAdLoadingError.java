/* Stand-in for the myTarget SDK's IAdLoadingError (ad SDK); only the members this project calls. */
package com.my.target.common.models;

public interface IAdLoadingError {
    String getMessage();
}
