/*
 * Declares the user profile and privacy contract: mutable profile values (gender, birth date, ID,
 * child flag, postal code, location), a read-only raw ID and birth-date age, and consent setters
 * that each need a Context.
 */
package com.fyber.fairbid.internal.user

import android.content.Context
import android.location.Location
import com.fyber.fairbid.user.Gender
import java.util.Date

interface IUser {
    var gender: Gender?
    var birthDate: Date?
    var userId: String?
    val rawUserId: String?
    var isChild: Boolean
    var postalCode: String?
    var location: Location?
    val ageFromBirthdate: Int?

    fun setGdprConsent(isGdprConsentGiven: Boolean, context: Context)

    fun setIabUsPrivacyString(iabUsPrivacyString: String?, context: Context)

    fun setPersonalizedAdsConsent(isConsentGiven: Boolean, context: Context)
    fun setLgpdConsent(isLgpdConsentGiven: Boolean, context: Context)
}
