/*
 * What a one-DT id source tells its listeners: the id once it is known, or why it could not be
 * had. DtidResultListener, the listener OdtIdRequester registers, is the one implementation, and
 * the sources also name it OdtIdRequestListener.
 */
package com.fyber.fairbid

internal interface ListenerTarget {
    fun onOdtIdReceived(odtId: String)
    fun onOdtIdFailed(odtError: DtidResultCode)
}

internal typealias OdtIdRequestListener = DtidResultListener
