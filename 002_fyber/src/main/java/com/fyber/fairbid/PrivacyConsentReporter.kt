/*
 * Reports each privacy setting change as an analytics event. The GDPR flag, the LGPD flag and the
 * CCPA string each get their own event code and payload wrapper, and each event is dispatched
 * through EventDispatcher with the gate.
 */
package com.fyber.fairbid

class PrivacyConsentReporter(
    private val eventFactory: AnalyticsEvent.AnalyticsEventFactory,
    private val blockingEventSender: AnalyticsEventGate
) : PrivacySettingsListener {

    override fun onGdprFlagChanged(value: Boolean) {
        eventFactory.create(SdkEventCode.GDPR_FLAG_CHANGE).also {
            it.payload = GdprFlagParams(value)
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun onCcpaStringChanged(value: String?) {
        eventFactory.create(SdkEventCode.CCPA_STRING_CHANGE).also {
            // A null CCPA string is passed into the payload as it is.
            it.payload = CcpaStringParams(value)
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }

    override fun onLgpdFlagChanged(value: Boolean) {
        eventFactory.create(SdkEventCode.LGPD_FLAG_CHANGE).also {
            it.payload = LgpdFlagParams(value)
        }.let { EventDispatcher.dispatch(blockingEventSender, it, "event", it, false) }
    }
}
