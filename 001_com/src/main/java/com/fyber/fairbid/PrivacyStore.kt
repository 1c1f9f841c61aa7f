/*
 * Watches the default shared preferences for changes to the stored TCF strings. When one changes,
 * each registered handler without a publisher-set consent tells its matching initialized adapters
 * that consent is true. The same store also writes LGPD consent to a private "fairbid.privacy"
 * file and reads purpose consents. The listener is registered as soon as the store is built.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.fyber.fairbid.internal.Logger

/**
 * Listens for changes of the stored TCF strings and notifies the initialized
 * network adapters with GDPR consent = true.
 */
class PrivacyStore(context: Context) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Handlers are added from outside; callbacks iterate a copy, so a handler added or removed
     * during a callback does not break the loop.
     */
    val handlers: MutableList<PrivacyHandler> = mutableListOf()

    val defaultPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context).apply {
            // Registers this store as soon as the field is set up, so every later change to the
            // default preferences reaches onSharedPreferenceChanged.
            registerOnSharedPreferenceChangeListener(this@PrivacyStore)
        }

    val privacyPreferences: SharedPreferences =
        context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE)

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only the TC string and additional-consent keys are handled; any other key, or a null
        // key, is ignored.
        when (key) {
            "IABTCF_TCString" -> {
                Logger.debug("PrivacyStore - $key changes detected")
                // iterate over a copy of the handlers
                for (handler in handlers.toList()) {
                    Logger.debug("PrivacyHandler - stored $key changed detected")
                    // Consent passed through the API wins over the stored string, so that handler
                    // is skipped.
                    if (handler.publisherConsent.get() != TriState.UNDEFINED) {
                        Logger.debug("PrivacyHandler - publisher consent was passed through the API, not processing it")
                        continue
                    }

                    val tcString = handler.getVendorConsents()
                    val tcStringCsv = tcString.joinToString(separator = ",")

                    Logger.debug("PrivacyHandler - vendor ids with consent [$tcStringCsv]")

                    // An adapter is notified only when it is initialized, consumeTcStringFromPrefs
                    // returns false and its vendor id is in the consented list. For example, with
                    // vendor ids [1, 5], an adapter with vendorId 5 gets onGdprChange(true).
                    val networkAdapters =
                        handler.adapterPool.value.getAll()
                            .filter { it.isInitialized }
                            .filter {
                                // Because of short-circuiting, consumeTcStringFromPrefs is called
                                // on every initialized adapter, before the vendor id is checked.
                                !it.consumeTcStringFromPrefs() &&
                                        tcString.contains(it.network.vendorId)
                            }

                    for (adapter in networkAdapters) {
                        Logger.debug("PrivacyHandler - notifying ${adapter.marketingName} with consent=true")
                        adapter.onGdprChange(true)
                    }
                }
            }

            "IABTCF_AddtlConsent" -> {
                Logger.debug("PrivacyStore - $key changes detected")
                // iterate over a copy of the handlers
                for (handler in handlers.toList()) {
                    Logger.debug("PrivacyHandler - stored $key changed detected")

                    if (handler.publisherConsent.get() != TriState.UNDEFINED) {
                        Logger.debug(
                            "PrivacyHandler - publisher consent was passed through the API, not processing it"
                        )
                        continue
                    }

                    val additionalConsent = handler.getAdditionalConsentVendors()
                    val additionalConsentCsv = additionalConsent.joinToString(separator = ",")
                    Logger.debug("PrivacyHandler - vendor ids with consent [$additionalConsentCsv]")

                    // This branch reads the handler's initializedAdapters and checks its
                    // additional-consent vendor list, but otherwise filters the same way as the TC
                    // string branch.
                    val networkAdapters =
                        handler.getInitializedAdapters().filter {
                            !it.consumeTcStringFromPrefs() &&
                                    additionalConsent.contains(it.network.vendorId)
                        }

                    for (adapter in networkAdapters) {
                        Logger.debug("PrivacyHandler - notifying ${adapter.marketingName} with consent=true")
                        adapter.onGdprChange(true)
                    }
                }
            }
        }
    }

    /**
     * The value is stored as its string form, so true, false and null are written as "true",
     * "false" and "null".
     */
    fun setLgpdConsent(consent: Boolean?) {
        privacyPreferences.edit().let { editor ->
            if (editor.putString("lgpd_consent", "$consent") == null) {
                editor.remove("lgpd_consent")
            }
            editor.apply()
        }
    }

    // don't throw, a failed read is treated as a missing value
    val purposeConsents: String?
        get() = runCatching {
                // A missing key and an empty string both come back as null.
                defaultPreferences.getString("IABTCF_PurposeConsents", null)
        }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }

}
