/*
 * Holds the user profile and privacy choices behind IUser. Each privacy setter first refreshes the
 * shared context reference, then records the value in the privacy handler and forwards it to the
 * adapter pool. The GDPR, LGPD and US privacy string setters also send an analytics event. The
 * user ID is stored raw and then checked; while no valid ID is set, reading it falls back to the
 * Google advertising ID, waiting up to 500 ms. Age is worked out from the birth date against the
 * injected clock.
 */
package com.fyber.fairbid

import android.content.Context
import android.location.Location
import android.util.Log
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.user.IUser
import com.fyber.fairbid.user.Gender
import java.util.Calendar
import java.util.Date

internal class UserSettings(
    private val contextReference: ContextReference,
    private val idUtils: IdUtils,
    private val privacyHandler: PrivacyHandler,
    private val privacyAnalyticsReporter: EventDispatcher,
    private val clockHelper: Utils.ClockHelper
) : IUser {

    /**
     * Keeps whatever was last assigned to userId, including a value rejected for being too long.
     */
    private var _rawUserId: String? = null

    private var _userId: String? = null

    override var birthDate: Date? = null

    override var postalCode: String? = null

    override var location: Location? = null

    override var isChild = false

    /**
     * Becomes false only after an over-length ID is set, and that stops the getter from falling
     * back to the advertising ID, so a rejected ID reads as null.
     */
    @Volatile
    private var userIdValid = true

    /**
     * The setter maps null to UNKNOWN, so gender is never null after an assignment.
     */
    override var gender: Gender? = Gender.UNKNOWN
        set(gender) {
            field = gender ?: Gender.UNKNOWN
        }

    /**
     * Returns null when no birth date is set; otherwise counts completed years using Calendar in
     * the default time zone.
     */
    override val ageFromBirthdate: Int? get() {
        return birthDate?.let {
            val birthDate = Calendar.getInstance().apply {
                time = it
            }
            val currentDate = Calendar.getInstance().apply {
                timeInMillis = clockHelper.getCurrentTimeMillis()
            }

            // The year difference drops by one if the birthday has not yet come this year. For
            // someone born 15 June 2000, 10 June 2024 gives 24 - 1 = 23, while 15 June 2024 gives
            // 24.
            var age = currentDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR)
            if (birthDate.get(Calendar.MONTH) > currentDate.get(Calendar.MONTH) ||
                birthDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) &&
                birthDate.get(Calendar.DAY_OF_MONTH) > currentDate.get(Calendar.DAY_OF_MONTH)
            ) {
                age--
            }

            age
        }
    }

    override fun setGdprConsent(value: Boolean, context: Context) {
        contextReference.updateContext(context)

        Logger.debug("PrivacyHandler -Setting the GDPR consent to $value")
        val consent = with(TriStateUtils) { value.toTriState() }
        // getAndSet swaps the value atomically and returns the old one, so adapters are told only
        // on a real change; the analytics event below is still sent on every call.
        val previousConsent = privacyHandler.publisherConsent.getAndSet(consent)
        if (previousConsent != consent) {
            // Providing consent to the adapters
            privacyHandler.adapterPool.value.setGdprConsent(value)
        }
        val event = privacyAnalyticsReporter.eventFactory.createEvent(EventType.GDPR_FLAG_CHANGE)
        event.data.putAll(GdprConsentData(value))
        AnalyticsEvents.send(privacyAnalyticsReporter.blockingEventSender, event, "event", event, false)
    }

    override fun setLgpdConsent(value: Boolean, context: Context) {
        contextReference.updateContext(context)

        Logger.debug("Setting the LGPD consent to $value")
        privacyHandler.privacyStore.setLgpdConsent(value)
        val event = privacyAnalyticsReporter.eventFactory.createEvent(EventType.LGPD_FLAG_CHANGE)
        event.data.putAll(LgpdConsentData(value))
        AnalyticsEvents.send(privacyAnalyticsReporter.blockingEventSender, event, "event", event, false)
    }

    override fun setIabUsPrivacyString(usPrivacyString: String?, context: Context) {
        contextReference.updateContext(context)

        if (usPrivacyString == null) {
            Logger.debug("PrivacyHandler - Clearing IAB US Privacy String")
        } else {
            Logger.debug("PrivacyHandler - Setting IAB US Privacy String to: $usPrivacyString")
        }
        // A null value clears the string in both the handler and the adapters.
        privacyHandler.uspPrivacyString = usPrivacyString
        privacyHandler.adapterPool.value.setIabUsPrivacyString(usPrivacyString)
        val event = privacyAnalyticsReporter.eventFactory.createEvent(EventType.CCPA_STRING_CHANGE)
        event.data.putAll(CcpaStringData(usPrivacyString))
        AnalyticsEvents.send(privacyAnalyticsReporter.blockingEventSender, event, "event", event, false)
    }

    /**
     * Unlike the other setters, this one sends no analytics event itself; the reporter is handed
     * to the adapter pool instead.
     */
    override fun setPersonalizedAdsConsent(value: Boolean, context: Context) {
        contextReference.updateContext(context)

        Logger.debug("PrivacyHandler - Setting the personalized ads consent to $value")
        privacyHandler.consentEnabled = value
        privacyHandler.adapterPool.value.setPersonalizedAdsConsent(
            value,
            privacyAnalyticsReporter
        )
    }

    override val rawUserId: String?
        get() = _rawUserId

    override var userId: String?
        get() {
            // The advertising ID is not cached, so each read without a stored ID may query it
            // again.
            return if (_userId == null && userIdValid) {
                val adInfo = idUtils.getAdvertisingIdInfo(500L)
                if (adInfo != null) {
                    adInfo.advertisingId
                } else {
                    null
                }
            } else {
                _userId
            }
        }
        set(value) {
            _rawUserId = value

            // IDs longer than 256 characters are dropped. The getter then returns null and skips
            // the advertising ID until a valid value or null is assigned.
            if (value != null && value.length > 256) {
                Log.w(
                    "FairBidSDK",
                    "User ID \"${value}\" exceeded the limit of 256 characters. Setting User ID to 'null'."
                )
                _userId = null
                userIdValid = false
            } else {
                userIdValid = true
                _userId = value
            }
        }
}
