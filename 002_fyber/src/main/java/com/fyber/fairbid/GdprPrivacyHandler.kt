/*
 * Decides GDPR consent per ad network vendor and pushes IAB TCF consent updates to initialized
 * network adapters. Consent passed through the publisher API, held in consentState, wins over the
 * stored IABTCF_TCString, which in turn wins over IABTCF_AddtlConsent. The handler adds itself to
 * privacyStore's listeners at construction. The store's change callbacks then decode the stored
 * strings from its shared preferences and call onGdprChange(true) on each matching adapter.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.iabtcf.decoder.TCString
import java.util.concurrent.atomic.AtomicReference
import kotlin.Lazy

class GdprPrivacyHandler(
    private val privacyStore: PrivacyStore,
    private val adapterPool: Lazy<AdapterPool>
) : PrivacyStore.ConsentChangeListener {

    /**
     * Read by getConsentSource and by both change callbacks; when its value is non-null, it
     * overrides both TCF sources.
     */
    private val consentState = AtomicReference(TriState.UNDEFINED)

    private var apiUsage: String? = "API_NOT_USED"

    init {
        // Added to the store's listeners in init, so every handler built receives TCF change
        // callbacks from then on.
        privacyStore.listeners += this
    }

    data class ConsentResult(val consentGiven: Boolean?, val consentSource: ConsentSource) {
        override fun toString(): String =
            "GdprPrivacy(consentGiven=$consentGiven, consentSource=$consentSource)"
    }

    /**
     * Both TCF lists are decoded afresh from preferences on each call. A null vendorId matches
     * neither list, so it yields None unless publisher consent is set. The TCF sources only ever
     * report consent as true, never false.
     */
    fun getConsentSource(vendorId: Int?): ConsentResult {
        return when {
            consentState.get().value != null -> ConsentResult(
                consentState.get().value,
                ConsentSource.Publisher
            )
            decodeVendorConsents().contains(vendorId) -> ConsentResult(
                true,
                ConsentSource.IAB_TCF_TCString
            )
            parseAddtlVendorIds().contains(vendorId) -> ConsentResult(
                true,
                ConsentSource.IAB_TCF_AddtlString
            )
            else -> ConsentResult(
                null,
                ConsentSource.None
            )
        }
    }

    enum class ConsentSource {
        IAB_TCF_TCString,
        IAB_TCF_AddtlString,
        Publisher,
        None
    }


    /**
     * Reading adapterPool.value creates the lazy pool on first use. The result is a new list
     * holding only the adapters whose isInitialized is true.
     */
    fun getInitializedAdapters(): ArrayList<NetworkAdapter> = ArrayList<NetworkAdapter>().apply {
        for (networkAdapter in adapterPool.value.all) {
            if (networkAdapter.isInitialized) {
                add(networkAdapter)
            }
        }
    }

    /*
     * Here you can react to consents being updated through the IAB TCF strings.
     * API calls have priority, so we only take action if the consent state is `UNDEFINED` (no
     * consent has been passed through the API)
     */

    override fun onTcfStringChanged() {
        Logger.debug("PrivacyHandler - stored IABTCF_TCString changed detected")
        if (consentState.get() == TriState.UNDEFINED) {
            val vendorIds = decodeVendorConsents()

            Logger.debug("PrivacyHandler - vendor ids with consent [${vendorIds.joinToString(",")}]")

            // notify the initialized adapters whose vendor has consent
            getInitializedAdapters()
                // skip adapters that read the TC string themselves
                .filter { adapter ->
                    !adapter.consumeTcStringFromPrefs() && vendorIds.contains(adapter.network.vendorId)
                }
                .forEach {
                    Logger.debug("PrivacyHandler - notifying ${it.marketingName} with consent=true")
                    // Only vendors found in the TC string get a call; adapters whose vendor lacks
                    // consent are not told anything.
                    it.onGdprChange(true)
                }
        } else {
            Logger.debug("PrivacyHandler - publisher consent was passed through the API, not processing it")
        }
    }

    override fun onAddtlConsentChanged() {
        Logger.debug("PrivacyHandler - stored IABTCF_AddtlConsent changed detected")
        if (consentState.get() == TriState.UNDEFINED) {
            val vendorIds = parseAddtlVendorIds()

            Logger.debug("PrivacyHandler - vendor ids with consent [${vendorIds.joinToString(",")}]")

            // Same filter as onTcfStringChanged, but driven by the Addtl Consent id list instead
            // of the decoded TC string.
            getInitializedAdapters()
                .filter { adapter ->
                    !adapter.consumeTcStringFromPrefs() && vendorIds.contains(adapter.network.vendorId)
                }
                .forEach {
                    Logger.debug("PrivacyHandler - notifying ${it.marketingName} with consent=true")
                    it.onGdprChange(true)
                }
        } else {
            Logger.debug("PrivacyHandler - publisher consent was passed through the API, not processing it")
        }
    }

    //process the "IABTCF_TCString" field in SharedPreference
    //此function將base64編碼數據轉換為Java Vendor ids的列表，其中consent='true'
    internal fun decodeVendorConsents(): List<Int> = runCatching {

        // A missing preference becomes an empty string. Any exception from reading or decoding is
        // caught by runCatching and yields an empty list.
        val tcfTCString = privacyStore.sharedPreferences.getString("IABTCF_TCString", null) ?: ""

        val tcString = TCString.decode(tcfTCString)

        val isServiceSpecific = tcString.isServiceSpecific
        // A TC string that isn't service-specific is logged and then discarded: takeIf gives null,
        // which orEmpty turns into an empty list.
        if (!isServiceSpecific) {
            Logger.debug("PrivacyHandler - the IABTCF_TCString `isServiceSpecific` is false, not using it")
        }

        //獲得vendor consent (all vendors vendorIds with consent)
        tcString.takeIf { isServiceSpecific }?.vendorConsent
    }.getOrNull()?.map { it }.orEmpty()

    /**
     * Keeps the ids between the first '~' and "~dv.". For example, "1~7.12.35~dv.9.21" gives
     * "7.12.35" and then [7, 12, 35]. A missing value gives [""], and non-numeric parts are
     * dropped, so that case yields no ids. A value without '~' is parsed whole, so "1" gives [1].
     */
    internal fun parseAddtlVendorIds() =
        (privacyStore.sharedPreferences.getString("IABTCF_AddtlConsent", null) ?: "")
            .substringAfter('~')
            .substringBefore("~dv.").split('.')
            .mapNotNull(String::toIntOrNull) as ArrayList<Int>
}
