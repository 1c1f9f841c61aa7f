/*
 * Answers privacy questions for the network adapters by reading consent values from the privacy
 * store's preferences. In-memory publisher consent takes precedence; otherwise IAB TCF strings
 * decide per-vendor GDPR consent. There are also readers for the US privacy string and LGPD
 * consent, and the handler registers itself with the store on construction.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.iabtcf.decoder.TCString
import java.util.concurrent.atomic.AtomicReference

/*
 * PrivacyHandler acts as a connector between:
 *  - privacy settings (PrivacyStore)
 *  - the network adapters
 */
class PrivacyHandler(
    val privacyStore: PrivacyStore,
    val adapterPool: Lazy<AdapterPool>,
    val offerWallPublisherConsent: () -> Boolean?
) {
    val publisherConsent: AtomicReference<TriState> = AtomicReference(TriState.UNDEFINED)

    init {
        privacyStore.handlers.add(this)
    }

    var uspPrivacyString: String? = "API_NOT_USED"

    /**
     * The sentinel means no value was set through the API, so the IAB US privacy string from the
     * default preferences is used, or null if absent.
     */
    fun getUsPrivacyString(): String? =
        if (uspPrivacyString != "API_NOT_USED") uspPrivacyString
        else privacyStore.defaultPreferences.getString("IABUSPrivacy_String", null)

    var consentEnabled: Boolean = true

    /** The advertising ID goes out unmasked only while personalized ads are consented. */
    val canShareAdvertisingId: Boolean
        get() = consentEnabled

    fun getGdprConsentStatus(gdprConsent: Boolean?): ConsentResult =
        when {
            // An explicit publisher denial wins over any stored TCF data; null or true falls
            // through to the IAB checks.
            gdprConsent == false -> ConsentResult.PUBLISHER_DENIED
            else -> {
                // The value may be stored as an int or a boolean: getInt is tried first, then a
                // boolean mapped to 1 or 0, and any further failure gives 1. Every nonzero value
                // collapses to 1, so a stored 2 becomes 1, and a missing key gives null.
                val gdprApplies = if (privacyStore.defaultPreferences.contains("IABTCF_gdprApplies")) {
                    fun Boolean.toInt() = if (this) 1 else 0
                    runCatching { privacyStore.defaultPreferences.getInt("IABTCF_gdprApplies", 1) }
                        .recoverCatching { privacyStore.defaultPreferences.getBoolean("IABTCF_gdprApplies", true).toInt() }
                        .getOrDefault(1)
                        .let { if (it == 0) 0 else 1 }
                } else { null }

                when(gdprApplies) {
                    1 -> {
                        // Only the first character of the purpose consents matters, so "10" counts
                        // as purpose one consented, while a null value does not.
                        if (privacyStore.purposeConsents?.startsWith("1") == true) {
                            ConsentResult.PURPOSE_ONE_CONSENTED
                        } else {
                            ConsentResult.NO_PURPOSE_ONE
                        }
                    }
                    null -> { ConsentResult.GDPR_APPLIES_NOT_PRESENT }
                    else -> { ConsentResult.GDPR_DOES_NOT_APPLY }
                }
            }
        }

    fun getVendorConsents(): List<Int> =
        runCatching {
            // Any exception while reading or decoding, and any string that is not service
            // specific, ends in an empty list.
            TCString.decode(privacyStore.defaultPreferences.getString("IABTCF_TCString", null) ?: "")
                .takeIf {
                    if (it.isServiceSpecific) {
                        true
                    } else {
                        Logger.debug("PrivacyHandler - the IABTCF_TCString `isServiceSpecific` is false, not using it")
                        false
                    }
                }
        }.getOrNull()
            ?.let(TCString::getVendorConsent)
            ?.toList()
            ?: emptyList()

    /**
     * Keeps the dot-separated numbers between the first '~' and "~dv.": "1~12.34~dv.5" gives [12,
     * 34], and non-numeric pieces are dropped.
     */
    fun getAdditionalConsentVendors(): ArrayList<Int> =
        (privacyStore.defaultPreferences.getString("IABTCF_AddtlConsent", null) ?: "")
            .substringAfter('~')
            .substringBefore("~dv.")
            .split('.')
            .mapNotNullTo(ArrayList(), String::toIntOrNull)

    fun getLgpdConsent(): Boolean? {
        // Strict parsing accepts only "true" or "false", so any other stored text gives null.
        return privacyStore.privacyPreferences.getString("lgpd_consent", null)?.toBooleanStrictOrNull()
    }

    fun getInitializedAdapters(): ArrayList<NetworkAdapter> {
        val adapterList = arrayListOf<NetworkAdapter>()
        val pool = adapterPool.value
        // Adapters are copied under the pool's lock so the filter below runs without holding it;
        // the first call also resolves the lazy pool.
        val copy = synchronized(pool) { ArrayList(pool.adapters.values) }
        for (adapter in copy) {
            if (adapter.isInitialized) {
                adapterList.add(adapter)
            }
        }
        return adapterList
    }

    fun getConsentSourceForVendor(vendorId: Int?): GdprPrivacy {
        // Sources are checked in priority order: publisher consent, then the TCF vendor list, then
        // the additional consent list. A null vendorId can only be answered by publisher consent.
        return when {
            (publisherConsent.get().value != null) -> GdprPrivacy(
                consent = publisherConsent.get().value,
                ConsentSource.Publisher
            )
            getVendorConsents().contains(vendorId) -> GdprPrivacy(
                consent = true,
                ConsentSource.IAB_TCF_TCString
            )
            getAdditionalConsentVendors().contains(vendorId) -> GdprPrivacy(
                consent = true,
                ConsentSource.IAB_TCF_AddtlString
            )
            else -> GdprPrivacy(
                consent = null,
                ConsentSource.None
            )
        }
    }
}
