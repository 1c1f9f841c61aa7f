/*
 * Reads the Google test device IDs from the adapter configuration ("test_device_ids", IDs separated
 * by commas) into the list shared by the Google adapters, so the next ad request passes them on.
 */
package com.fyber.fairbid

import com.fyber.fairbid.sdk.mediation.adapter.google.GoogleBaseNetworkAdapter

object TestDeviceIdsParser {

    /**
     * Blank entries are skipped; the others are added as they are. The list is marked changed
     * only when at least one ID was added.
     */
    @JvmStatic
    fun parse(testDeviceIdsString: String?) {
        testDeviceIdsString?.split(",")
            ?.filter { it.isNotBlank() }
            ?.forEach { testDeviceId ->
                GoogleBaseNetworkAdapter.testDeviceIds.add(testDeviceId)
                GoogleBaseNetworkAdapter.testDeviceIdsChanged.set(true)
            }
    }
}
