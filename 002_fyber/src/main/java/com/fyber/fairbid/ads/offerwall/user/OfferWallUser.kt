/*
 * Exposes optional user profile values as static properties that read and write straight through
 * to User, with no copy kept here except customParameters. Enum-typed properties translate between
 * the public enums and User's own values using each mapping object's map: getters look up the
 * value User returns as a key, and setters search the entries for the chosen enum and pass that
 * entry's key. Assigning null passes null to User. customParameters is the only property with a
 * backing field, which it keeps so the next assignment can remove the keys it added before.
 */
package com.fyber.fairbid.ads.offerwall.user

import com.fyber.fairbid.ConnectionTypeMapping
import com.fyber.fairbid.EducationMapping
import com.fyber.fairbid.EthnicityMapping
import com.fyber.fairbid.GenderMapping
import com.fyber.fairbid.MaritalStatusMapping
import com.fyber.fairbid.SexualOrientationMapping
import com.fyber.user.User
import com.fyber.user.UserEducation
import com.fyber.user.UserEthnicity
import java.util.Date

/**
 * Optional user parameters, all stored in [User].
 *
 */
object OfferWallUser {
    /**
     * Age
     */
    @JvmStatic
    var age: Int?
        get() = User.getAge()
        set(value) = User.setAge(value)

    /**
     * Birthdate
     */
    @JvmStatic
    var birthdate: Date?
        get() = User.getBirthdate()
        set(value) = User.setBirthdate(value)

    /**
    Gender
     */
    @JvmStatic
    var gender: Gender?
        get() = GenderMapping.map.getValue(User.getGender())
        set(value) = User.setGender(value?.let {
            // Reverse lookup by linear search: if several keys share this value, the first in
            // iteration order wins, and first throws NoSuchElementException if none does. In the
            // getter, getValue throws NoSuchElementException when the value User returns, null
            // included, is not a key of the map and the map has no default.
            GenderMapping.map.entries.first { entry -> entry.value == value }.key
        })

    /**
    Sexual Orientation
     */
    @JvmStatic
    var sexualOrientation: SexualOrientation?
        get() = SexualOrientationMapping.map.getValue(User.getSexualOrientation())
        set(value) = User.setSexualOrientation(value?.let {
            // Same reverse lookup and getter rule as gender.
            SexualOrientationMapping.map.entries.first { entry -> entry.value == value }.key
        })

    /**
     * Ethnic background
     */
    @JvmStatic
    var ethnicity: Ethnicity?
        get() = EthnicityMapping.map.getValue(User.getEthnicity())
        set(value) = User.setEthnicity(value?.let {
            // OTHER skips the reverse search and always sends UserEthnicity.other, so its stored
            // key is fixed here rather than by the map's entries.
            if (value == Ethnicity.OTHER) {
                UserEthnicity.other
            } else {
                // All other values use the same reverse lookup as gender.
                EthnicityMapping.map.entries.first { entry -> entry.value == value }.key
            }
        })

    /**
     *  Marital status
     */
    @JvmStatic
    var maritalStatus: MaritalStatus?
        get() = MaritalStatusMapping.map.getValue(User.getMaritalStatus())
        set(value) = User.setMaritalStatus(value?.let {
            // Same reverse lookup and getter rule as gender.
            MaritalStatusMapping.map.entries.first { entry -> entry.value == value }.key
        })

    /**
     * Number of children
     */
    @JvmStatic
    var numberOfChildren: Int?
        get() = User.getNumberOfChildrens()
        set(value) = User.setNumberOfChildrens(value)

    /**
     * Annual household income
     */
    @JvmStatic
    var annualHouseholdIncome: Int?
        get() = User.getAnnualHouseholdIncome()
        set(value) = User.setAnnualHouseholdIncome(value)

    /**
     * Educational level
     */

    @JvmStatic
    var education: Education?
        get() = EducationMapping.map.getValue(User.getEducation())
        set(value) = User.setEducation(value?.let {
            // As with ethnicity, OTHER always sends UserEducation.other without searching the map.
            if (value == Education.OTHER) {
                UserEducation.other
            } else {
                EducationMapping.map.entries.first { entry -> entry.value == value }.key
            }
        })

    /**
     * ZipCode
     */
    @JvmStatic
    var zipcode: String?
        get() = User.getZipcode()
        set(value) = User.setZipcode(value)

    /**
     * Interests
     * An array of strings describing the user's interests and hobbies
     */
    @JvmStatic
    var interests: Array<String>?
        get() = User.getInterests()
        set(value) = User.setInterests(value)

    /**
     * In app product purchase
     */
    @JvmStatic
    var iap: Boolean?
        get() = User.getIap()
        set(value) = User.setIap(value)

    /**
     * Total amount the user spent in app
     */
    @JvmStatic
    var iapAmount: Float?
        get() = User.getIapAmount()
        set(value) = User.setIapAmount(value)

    /**
     * Number of sessions the user played
     */

    @JvmStatic
    var numberOfSessions: Int?
        get() = User.getNumberOfSessions()
        set(value) = User.setNumberOfSessions(value)

    /**
     * Passed through to User unchanged, with no conversion or range check, like the other plain
     * properties.
     */
    @JvmStatic
    var psTime: Long?
        get() = User.getPsTime()
        set(value) = User.setPsTime(value)

    /**
     * timestamp for the last session user played the app
     */
    @JvmStatic
    var lastSession: Long?
        get() = User.getLastSession()
        set(value) = User.setLastSession(value)

    /**
     * Currently connected network
     */
    @JvmStatic
    var connectionType: ConnectionType?
        get() = ConnectionTypeMapping.map.getValue(User.getConnection())
        set(value) = User.setConnection(value?.let {
            // Same reverse lookup and getter rule as gender.
            ConnectionTypeMapping.map.entries.first { entry -> entry.value == value }.key
        })

    /**
     * Device model
     */
    @JvmStatic
    var device: String?
        get() = User.getDevice()
        set(value) = User.setDevice(value)

    /**
     * Application version
     */

    @JvmStatic
    var appVersion: String?
        get() = User.getAppVersion()
        set(value) = User.setAppVersion(value)

    /**
     * Custom Parameters
     * Key/values added to [User] as custom values; setting a new map removes the previous keys.
     */
    @JvmStatic
    var customParameters: Map<String, Any>? = null
        set(value) {
            // Removes every key of the previously assigned map before adding the new keys. For
            // example, old {a:1, b:2} and new {b:3} remove a and b, then add b with 3. On the
            // first assignment the field is null and nothing is removed.
            field?.forEach {
                User.removeCustomValue(it.key)
            }
            // Assigning null only clears the previous keys.
            value?.forEach {
                User.addCustomValue(it.key, it.value)
            }
            // Stored after User is updated so the next assignment knows which keys to remove; the
            // getter returns this map, not values read back from User.
            field = value
        }
}
