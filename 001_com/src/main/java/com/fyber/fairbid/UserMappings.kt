/*
 * Pairs each offer wall user value the SDK's public API offers (ads.offerwall.user) with the value
 * the offer-wall SDK's User stores. The null key stands for "not set" and maps to null.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.user.ConnectionType
import com.fyber.fairbid.ads.offerwall.user.Education
import com.fyber.fairbid.ads.offerwall.user.Ethnicity
import com.fyber.fairbid.ads.offerwall.user.Gender
import com.fyber.fairbid.ads.offerwall.user.MaritalStatus
import com.fyber.fairbid.ads.offerwall.user.SexualOrientation
import com.fyber.user.UserConnection
import com.fyber.user.UserEducation
import com.fyber.user.UserEthnicity
import com.fyber.user.UserGender
import com.fyber.user.UserMaritalStatus
import com.fyber.user.UserSexualOrientation

/**
 * Keys are the offer-wall SDK's stored UserGender values and values the public Gender, so looking
 * up a stored value gives the public one.
 */
object GenderMapping {
    /**
     * get returns null both for the explicit null key and for any key not listed, so a caller
     * cannot tell "not set" from "unmapped" by the result alone.
     */
    val map: Map<UserGender?, Gender?> = mapOf(
        null to null,
        UserGender.male to Gender.MALE,
        UserGender.female to Gender.FEMALE,
        UserGender.other to Gender.OTHER
    )
}

object SexualOrientationMapping {
    /**
     * Four orientations plus the null entry; mapOf builds a one-way map, so finding the stored
     * value for a public one means searching the entries.
     */
    val map: Map<UserSexualOrientation?, SexualOrientation?> = mapOf(
        null to null,
        UserSexualOrientation.heterosexual to SexualOrientation.HETEROSEXUAL,
        UserSexualOrientation.homosexual to SexualOrientation.HOMOSEXUAL,
        UserSexualOrientation.bisexual to SexualOrientation.BISEXUAL,
        UserSexualOrientation.other to SexualOrientation.OTHER
    )
}

object EthnicityMapping {
    /**
     * Five ethnicities plus the null entry; iterating the map follows the listed order, as mapOf
     * keeps insertion order.
     */
    val map: Map<UserEthnicity?, Ethnicity?> = mapOf(
        null to null,
        UserEthnicity.asian to Ethnicity.ASIAN,
        UserEthnicity.black to Ethnicity.BLACK,
        UserEthnicity.hispanic to Ethnicity.HISPANIC,
        UserEthnicity.white to Ethnicity.WHITE,
        UserEthnicity.other to Ethnicity.OTHER
    )
}

object MaritalStatusMapping {
    /**
     * Five statuses plus the null entry; each stored name is the public name in lower case, for
     * example divorced to DIVORCED.
     */
    val map: Map<UserMaritalStatus?, MaritalStatus?> = mapOf(
        null to null,
        UserMaritalStatus.single to MaritalStatus.SINGLE,
        UserMaritalStatus.married to MaritalStatus.MARRIED,
        UserMaritalStatus.divorced to MaritalStatus.DIVORCED,
        UserMaritalStatus.engaged to MaritalStatus.ENGAGED,
        UserMaritalStatus.relationship to MaritalStatus.RELATIONSHIP
    )
}

object EducationMapping {
    /**
     * As with the other maps here, looking up a stored education value not listed gives null, the
     * same as "not set".
     */
    val map: Map<UserEducation?, Education?> = mapOf(
        null to null,
        UserEducation.highschool to Education.HIGHSCHOOL,
        UserEducation.bachelor to Education.BACHELOR,
        UserEducation.master to Education.MASTER,
        UserEducation.phd to Education.PHD,
        UserEducation.other to Education.OTHER
    )
}

object ConnectionTypeMapping {
    /**
     * Only wifi and cellular are paired, so any other stored connection value reads as null.
     */
    val map: Map<UserConnection?, ConnectionType?> = mapOf(
        null to null,
        UserConnection.wifi to ConnectionType.WIFI,
        UserConnection.cellular to ConnectionType.CELLULAR
    )
}
