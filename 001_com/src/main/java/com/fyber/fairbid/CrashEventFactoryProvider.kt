/*
 * What the crash report needs to build its event factory: the same context, session data, clock,
 * tracking ids, user session manager and background signal every AdEventFactory is built from.
 * The module is known only when a crash is reported, so CrashReportHandler builds the factory then.
 */
package com.fyber.fairbid

import android.content.Context
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.sdk.session.UserSessionManager

class CrashEventFactoryProvider(
    val context: Context,
    val dataHolder: DataHolder,
    val clockHelper: Utils.ClockHelper,
    val fairBidTrackingIDsUtils: FairBidTrackingIDsUtils,
    val offerWallTrackingIDsUtils: OfferWallTrackingIDsUtils,
    val userSessionManager: UserSessionManager,
    val backgroundSignal: BackgroundSignal
)
