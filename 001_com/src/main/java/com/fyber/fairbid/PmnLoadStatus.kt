/*
 * Records a load event type together with the network name and network instance id it belongs to.
 */
package com.fyber.fairbid

class PmnLoadStatus(
    val status: LoadEventType,
    val networkName: String,
    val networkInstanceId: String,
) {
    /**
     * toString quotes both strings, for example networkName='a', networkInstanceId='b'.
     */
    override fun toString(): String {
        return "PmnLoadStatus{" +
                "status=" + status +
                ", networkName='" + networkName + '\'' +
                ", networkInstanceId='" + networkInstanceId + '\'' +
                '}'
    }
}
