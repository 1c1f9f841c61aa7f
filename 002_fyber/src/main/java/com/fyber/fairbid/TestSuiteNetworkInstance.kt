/*
 * Immutable test suite data for one network instance; hasManualEcpm treats exactly 0.0 as no
 * manual eCPM.
 */
package com.fyber.fairbid

data class TestSuiteNetworkInstance (
    val id: String,
    val networkName: String,
    val networkIcon: Int,
    val price: Double,
    val manualECpm: Double,
    val autoECpm: Double,
    val requestStatus: InstanceStatus,
    val instanceType: InstanceType
    ) {

    fun hasManualEcpm(): Boolean {
        return manualECpm != 0.0
    }
}
