/*
 * The integration check a row of the Test Suite network status screen reports on: the network's
 * configuration, its SDK, its credentials, its activities, its permissions and the adapter start.
 */
package com.fyber.fairbid

@Suppress("EnumEntryName")
enum class AdFormatType {
    configuration,
    sdk,
    credentials,
    activities,
    permissions,
    start
}
