/*
 * Keeps the campaign metadata that the Mintegral interceptor extracted while no request for it was
 * waiting, until a request reads it or newer metadata replaces it.
 */
package com.fyber.fairbid

import org.json.JSONObject

object MintegralMetadataHolder {
    @Volatile
    var extractedMetadata: JSONObject? = null
}
