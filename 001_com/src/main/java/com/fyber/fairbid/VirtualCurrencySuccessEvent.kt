/*
 * Wraps a successful virtual currency response in a VCS_SUCCESS placement event whose JSON payload
 * carries the response's fields.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import org.json.JSONObject

public class VirtualCurrencySuccessEvent(
    public val response: VirtualCurrencySuccessfulResponse
) : PlacementEvent(PlacementEventType.VCS_SUCCESS) {

    override fun toJson(): String {
        // A new JSON object is built on every call, so the string always reflects the response's
        // current values.
        return JSONObject().put("DeltaOfCoins", response.deltaOfCoins)
            .put("LatestTransactionId", response.latestTransactionId)
            .put("CurrencyId", response.currencyId)
            .put("CurrencyName", response.currencyName)
            .put("IsDefault", response.isDefault).toString()
    }
}
