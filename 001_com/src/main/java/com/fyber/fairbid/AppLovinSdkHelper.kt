/*
 * The AppLovin SDK helper the AppLovin adapter holds: the member-less NoOpHelper.
 */
package com.fyber.fairbid

typealias AppLovinSdkHelper = NoOpHelper
