/*
 * Value holder for one network instance with its prices and statuses; equality compares all eight
 * fields.
 */
package com.fyber.fairbid

data class TestSuiteNetworkInstance(
    val id: String,
    val networkName: String,
    val networkIcon: Int,
    val price: Double,
    val manualECpm: Double,
    val autoECpm: Double,
    val requestStatus: InstanceStatus,
    val instanceType: InstanceType,
)
