/*
 * Registered on a network adapter for one instance and ad type (addInstanceAvailabilityChange);
 * when that instance's ad stops being available (shown, expired or a no fill), the adapter marks
 * the listening exchange fallback as consumed.
 */
package com.fyber.fairbid

interface InstanceAvailabilityListener
