/*
 * Binds a NativeBannerCachedAd view model to a placement row with a native placeholder, a loading
 * indicator and request and show buttons, binding again whenever the view model notifies its
 * observers.
 */
package com.fyber.fairbid

import android.view.ViewGroup
import com.fyber.fairbid.sdk.R
import java.util.Observer

class NativePlacementView(private val viewModelItem: NativeBannerCachedAd) : PlacementHolder(viewModelItem) {

    private var container: ViewGroup? = null
    private val observer: Observer = Observer { observable, _ ->
        bindViewModel(observable as NativeBannerCachedAd)
    }

    override fun onViewModelBound(viewModelItem: ViewModelItem) = bindViewModel(viewModelItem as NativeBannerCachedAd)

    fun bindViewModel(viewModel: NativeBannerCachedAd) {
        // Nothing is bound until the row has a root view.
        val rootView = rootView ?: return
        container = rootView.findViewById(R.id.native_placeholder)
        setLoading(viewModel.isActive)
        val native = viewModel.bannerView != null
        // The show button is enabled only when a banner view exists and the request button only
        // when none does; the request button is left alone if there is no show button.
        showButton?.let {
            setButtonEnabled(it, native)
            requestButton?.let { button -> setButtonEnabled(button, !native) }
        }
    }

    override fun updateViews() {
        viewModel.addObserver(observer)

        requestButton?.setOnClickListener {
            container?.removeAllViews()
            viewModelItem.loadNativeAd(container)
        }

        showButton?.setOnClickListener({
            // Tears down the current banner, reports its destruction and resets state, then
            // notifies so the observer re-enables requesting.
            container?.removeAllViews()
            viewModelItem.bannerView?.destroy()
            viewModelItem.bannerView = null
            viewModel.repository.destroyAd(viewModel.placementData)
            viewModel.isReady = false
            viewModel.isActive = false
            viewModel.notifyObservers()
        })
    }

    override fun unbindView() {
        container?.removeAllViews()
        container = null
        viewModel.deleteObserver(observer)
    }
}
