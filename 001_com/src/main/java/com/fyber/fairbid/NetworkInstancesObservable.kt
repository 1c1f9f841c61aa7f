/*
 * Keeps the three lists of test suite items for one network (network instances, programmatic
 * instances, non-traditional instances) and tells java.util.Observable observers when a list is
 * replaced. Lists arrive as Handler messages whose obj pairs a network name with instance
 * metadata. messageCallback builds one item per instance, chosen by ad type, and stores the list
 * by message code.
 */
package com.fyber.fairbid

import android.os.Handler
import com.fyber.fairbid.internal.Constants
import java.util.Observable

internal class NetworkInstancesObservable(
  val networkName: String,
  val repository: TestSuiteNetworkController,
  val odt: OdtChangeNotifier?
): Observable() {
    companion object {
        @JvmField
        val instanceCache: HashMap<Any?, Any?> = HashMap()
    }

    var firstInstances: List<ViewModelItem> = emptyList()
    var secondInstances: List<ViewModelItem> = emptyList()
    var thirdInstances: List<ViewModelItem> = emptyList()

    /**
     * Handles instance list messages: builds one view model item per instance of this network
     * and stores the list under the message code.
     */
    val messageCallback = Handler.Callback { msg ->

        val instances = msg.obj as Pair<String, List<AdPlacement>>
        // only lists for this network are handled
        if (instances.first == networkName) {
            // Each message builds a fresh list that replaces the stored one whole.
            val resultList : MutableList<ViewModelItem> = ArrayList()
            instances.second.forEach { placement ->
                val parentInstance = when (placement.adType) {
                    // BANNER and NATIVE get their own item classes; every other ad type
                    // becomes a FetchableBannerAd.
                    Constants.AdType.BANNER -> BannerPlacement(placement, repository)
                    Constants.AdType.NATIVE -> NativeBannerCachedAd(placement, repository)
                    else -> FetchableBannerAd(placement, repository)
                }
                resultList.add(parentInstance)
            }

            // 33: network instances, 34: programmatic instances, 35: non-traditional instances
            when (msg.what) {
                // For any other code the list is built but not stored, though observers are still
                // notified.
                33 -> firstInstances = resultList
                34 -> secondInstances = resultList
                35 -> thirdInstances = resultList
            }

            // notifies the observers of the new lists
            setChanged()
            // Observable only notifies after setChanged, which is why it is called just before
            // this.
            notifyObservers()
        }

        // Returning false lets the Handler still pass the message to its own handleMessage.
        false
    }
}
