/*
 * The names the one-DT id code gives the reasons the id could not be had: they are 002's
 * OneDtIdError.
 */
package com.fyber.fairbid

typealias IgniteError = OneDtIdError

typealias DtidResultCode = OneDtIdError

typealias SdkError = OneDtIdError
