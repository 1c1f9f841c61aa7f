/*
 * The static entry point through which an app (or the Unity bridge) hands over user data and
 * privacy choices: GDPR and LGPD consent, the IAB US privacy string, user id, gender, birth
 * date, location and postal code. Every call goes to the SDK's one user object, which records
 * the value and passes consent on to the network adapters.
 */
package com.fyber.fairbid.user

import android.content.Context
import android.location.Location
import com.fyber.fairbid.internal.FairBidInternal
import com.fyber.fairbid.internal.user.IUser
import java.util.Date

object UserInfo {
    internal val instance: IUser
        get() = FairBidInternal.serviceLocator.user.value

    @JvmStatic
    fun setGdprConsent(gdprConsent: Boolean, context: Context) {
        instance.setGdprConsent(gdprConsent, context)
    }

    @JvmStatic
    fun setIabUsPrivacyString(iabUsPrivacyString: String?, context: Context) {
        instance.setIabUsPrivacyString(iabUsPrivacyString, context)
    }

    @JvmStatic
    fun clearIabUsPrivacyString(context: Context) {
        instance.setIabUsPrivacyString(null, context)
    }

    @JvmStatic
    fun setLgpdConsent(lgpdConsent: Boolean, context: Context) {
        instance.setLgpdConsent(lgpdConsent, context)
    }

    @JvmStatic
    fun getUserId(): String? = instance.userId

    @JvmStatic
    fun setUserId(userId: String?) {
        instance.userId = userId
    }

    @JvmStatic
    fun setGender(gender: Gender?) {
        instance.gender = gender
    }

    @JvmStatic
    fun setBirthDate(birthDate: Date?) {
        instance.birthDate = birthDate
    }

    @JvmStatic
    fun setLocation(location: Location?) {
        instance.location = location
    }

    @JvmStatic
    fun setPostalCode(postalCode: String?) {
        instance.postalCode = postalCode
    }

    @JvmStatic
    fun isChild(): Boolean = instance.isChild
}
