/*
 * Supplies the query parameters that describe the app, the device and the user's ids on the
 * mediation configuration request.
 */
package com.fyber.fairbid.http.requests

import android.content.Context

interface IUrlParametersProvider {
    fun extraParams(context: Context): Map<String, String>
}
