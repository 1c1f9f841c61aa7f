/* Stand-in for the Chartboost SDK's ClickError (ad SDK): the type of a click callback's error argument. */
package com.chartboost.sdk.events;

public class ClickError {
}
