/*
 * Watches the app's default shared preferences for changes to the IAB TCF string and
 * additional-consent keys, and notifies the registered listeners. It also keeps LGPD consent in a
 * separate private preferences file. Registration happens during construction, so the store
 * listens from creation on.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.fyber.fairbid.internal.Logger

class PrivacyStore internal constructor(context: Context) :
    SharedPreferences.OnSharedPreferenceChangeListener {

    val listeners = ArrayList<ConsentChangeListener>()
    private val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context).apply {
        registerOnSharedPreferenceChangeListener(this@PrivacyStore)
    }
    private val privacyPreferences = context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE)

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "IABTCF_TCString") {
            Logger.debug("PrivacyStore - $key changes detected")
            // Iterates over a copy, so a listener may add or remove listeners during the callback
            // without breaking the loop.
            for (listener in listeners.toList()) {
                listener.onTcfStringChanged()
            }
        } else if (key == "IABTCF_AddtlConsent") {
            Logger.debug("PrivacyStore - $key changes detected")
            for (listener in listeners.toList()) {
                listener.onAddtlConsentChanged()
            }
        }
    }

    interface ConsentChangeListener {
        fun onTcfStringChanged()
        fun onAddtlConsentChanged()
    }

    /**
     * A null consent removes the stored value; otherwise it is saved as the string "true" or
     * "false". The edit is written asynchronously through apply.
     */
    fun saveLgpdConsent(consent: Boolean?) {
        privacyPreferences.edit().also {
            if (consent != null) {
                if (it.putString("lgpd_consent", consent.toString()) == null) {
                    it.remove("lgpd_consent")
                }
            } else it.remove("lgpd_consent")
        }.apply()
    }
}
