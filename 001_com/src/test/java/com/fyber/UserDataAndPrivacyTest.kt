/*
 * Checks that user data and privacy choices reach the server. recordAvailability turns
 * interstitial availability callbacks into report lines the harness can await. auctionClientParams
 * parses the JSON body of each recorded auction request. One test covers values set before and
 * after the start. The other covers GDPR vendor consent read from a stored IAB TCF string,
 * including a malformed one.
 */
package com.fyber

import android.preference.PreferenceManager
import com.fyber.fairbid.FairBidPrivacyUtils
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.iabtcf.encoder.TCStringEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Replaces the interstitial listener; only availability and show failures are recorded, and the
 * other callbacks do nothing.
 */
private fun recordAvailability(reported: MutableList<String>) =
    Interstitial.setInterstitialListener(object : InterstitialListener {
        override fun onShow(placementId: String, impressionData: ImpressionData) {}
        override fun onClick(placementId: String) {}
        override fun onHide(placementId: String) {}
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
            reported += "show failure $placementId"
        }
        override fun onAvailable(placementId: String) { reported += "available $placementId" }
        override fun onUnavailable(placementId: String) { reported += "unavailable $placementId" }
        override fun onRequestStart(placementId: String, requestId: String) {}
    })

/** The client_params of the auctions the stand-in server received, in order. */
private fun StartHarness.auctionClientParams() =
    server.requests().filter { it.startsWith("auction ") }.map { JSONObject(it.removePrefix("auction ")) }

/**
 * User data and privacy set through UserInfo and FairBid before and after the start, as the
 * server's /mediate query and auction body receive them.
 */
@RunWith(RobolectricTestRunner::class)
class UserDataAndPrivacyTest {
    @Test
    fun userDataAndConsentsReachTheMediateQueryAndTheAuctionBeforeAndAfterTheStart() {
        val app = RuntimeEnvironment.getApplication()
        val harness = StartHarness(
            listOf("1001:interstitial:unityads=Interstitial_Android", "1004:interstitial:unityads=Interstitial_Other"),
            listOf("unityads:game_id=1234567")
        )
        // All of these are set before the start, so the /mediate request made during the start can
        // carry them.
        UserInfo.setGdprConsent(true, app)
        UserInfo.setIabUsPrivacyString("1YNN", app)
        UserInfo.setLgpdConsent(true, app)
        UserInfo.setUserId("user-42")
        UserInfo.setGender(Gender.FEMALE)
        // Calendar months are zero-based, so Calendar.MAY is used rather than 5. birth_date is
        // checked below as this date's epoch milliseconds.
        val birthDate = GregorianCalendar(1990, Calendar.MAY, 17).time
        UserInfo.setBirthDate(birthDate)
        FairBid.configureForAppId("12345").setUserAChild(true)
        harness.start()
        harness.await { "started" in it }
        // The first recorded request with /mediate in it; gender travels as its first letter.
        val mediate = harness.server.requests().first { "/mediate" in it }
        assertTrue(mediate.contains("gender=f"))
        assertTrue(mediate.contains("birth_date=${birthDate.time}"))

        recordAvailability(harness.reported)
        Interstitial.request("1001")
        harness.await { "available 1001" in it }
        // single requires exactly one auction to have been recorded so far.
        val first = harness.auctionClientParams().single()
        assertEquals("f", first.getString("gender"))
        assertEquals("user-42", first.getString("publisher_supplied_user_id"))
        // Only a lower bound is checked, because the age depends on the day the test runs.
        assertTrue(first.getInt("age") >= 36)
        // The child flag set before the start shows up both as is_child and as coppa_applies.
        assertTrue(first.getBoolean("is_child"))
        assertTrue(first.getBoolean("coppa_applies"))
        val privacy = first.getJSONObject("privacy")
        assertTrue(privacy.getBoolean("gdpr_privacy_consent"))
        assertEquals("1YNN", privacy.getString("us_privacy"))
        assertTrue(privacy.getBoolean("lgpd_privacy_consent"))

        // Changed after the start: the next auction carries the new values.
        UserInfo.setGdprConsent(false, app)
        // Cleared rather than set, so the next auction must leave out us_privacy entirely.
        UserInfo.clearIabUsPrivacyString(app)
        UserInfo.setGender(Gender.MALE)
        Interstitial.request("1004")
        harness.await { "available 1004" in it }
        // The auction for 1004, made after the changes.
        val next = harness.auctionClientParams().last()
        assertEquals("m", next.getString("gender"))
        assertFalse(next.getJSONObject("privacy").getBoolean("gdpr_privacy_consent"))
        assertFalse(next.getJSONObject("privacy").has("us_privacy"))
    }
}

/**
 * Stores an encoded TCF consent string in the default preferences before the start and checks the
 * vendor consent read from it.
 */
@RunWith(RobolectricTestRunner::class)
class TcfConsentTest {
    @Test
    fun theStoredTcStringGivesVendorConsentAndAMalformedOneGivesNone() {
        val harness = StartHarness(listOf("1001:interstitial:unityads=Interstitial_Android"), listOf("unityads"))
        // The string gives consent to purpose 1 and to vendor 755 only.
        val tcString = TCStringEncoder.newBuilder()
            .version(2).created(Instant.now()).lastUpdated(Instant.now()).cmpId(7).cmpVersion(1)
            .consentScreen(1).consentLanguage("EN").vendorListVersion(100).tcfPolicyVersion(2)
            .isServiceSpecific(true).addPurposesConsent(1).addVendorConsent(755).encode()
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // commit writes synchronously, so the preferences hold the values before the start reads
        // them.
        preferences.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1")
            .putString("IABTCF_TCString", tcString).commit()
        harness.start()
        harness.await { "started" in it }
        assertTrue(FairBidPrivacyUtils.getGdprConsentStatus(755))
        // Vendor 756 is absent from the string, so it has no consent.
        assertFalse(FairBidPrivacyUtils.getGdprConsentStatus(756))

        // No restart follows, so the result below shows the stored string is read again when the
        // status is asked for. A string that cannot be parsed gives no consent.
        preferences.edit().putString("IABTCF_TCString", "not a TC string").commit()
        assertFalse(FairBidPrivacyUtils.getGdprConsentStatus(755))
    }
}
