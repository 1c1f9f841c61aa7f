package com.fyber.fairbid.internal.user

import android.content.Context
import android.location.Location
import com.fyber.fairbid.user.Gender
import java.util.Date

interface IUser {
    /**
     * User ID
     */
    var userId: String?

    val rawUserId: String?

    /**
     * User birth date
     */
    var birthDate: Date?

    /**
     * User age (calculated from birth date)
     */
    val ageFromBirthdate: Int?

    /**
     * User gender
     */
    var gender: Gender?

    /**
     * User postal code
     */
    var postalCode: String?

    /**
     * User location
     */
    var location: Location?

    /**
     * Whether the current user is a child or not
     */
    var isChild: Boolean

    /**
     * Allows you to explicitly set user consent
     */
    fun setGdprConsent(isGdprConsentGiven: Boolean, context: Context)

    /**
     * Counterpart of setGdprConsent for LGPD consent. Like the other consent setters, it takes a
     * Context along with the value.
     */
    fun setLgpdConsent(isLgpdConsentGiven: Boolean, context: Context)

    /**
     * Allows you to set IAB CCPA String
     *
     * @param iabUsPrivacyString US CCPA String according to the IAB specification
     */
    fun setIabUsPrivacyString(iabUsPrivacyString: String?, context: Context)
}
