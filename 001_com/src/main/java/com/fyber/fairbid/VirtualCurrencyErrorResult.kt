/*
 * A VCS_ERROR placement event whose toJson serializes the error response under the Error,
 * ServerErrorMessage and CurrencyId keys.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import org.json.JSONObject

internal class VirtualCurrencyErrorResult(private val error: VirtualCurrencyErrorResponse) :
    PlacementEvent(PlacementEventType.VCS_ERROR) {
    override fun toJson(): String {
        // A null field is left out, because JSONObject.put with a null value removes the key.
        return JSONObject()
            .put("Error", error.error)
            .put("ServerErrorMessage", error.serverErrorMessage)
            .put("CurrencyId", error.currencyId)
            .toString()
    }
}
