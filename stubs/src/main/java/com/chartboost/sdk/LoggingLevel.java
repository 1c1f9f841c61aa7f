/* Stand-in for the Chartboost SDK's LoggingLevel (ad SDK); only the members this project calls. */
package com.chartboost.sdk;

public enum LoggingLevel {
    ALL, NONE
}
