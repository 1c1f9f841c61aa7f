/*
 * Binds a FetchableBannerAd view model to its list row and keeps the loading indicator and
 * buttons in step with it. updateViews() registers the observer and click handlers. Model changes
 * then reach updateViews(viewModel), and unbindView() removes the observer.
 */
package com.fyber.fairbid

import android.view.View
import java.util.Observable
import java.util.Observer

class PlacementItemViewHolder(item: FetchableBannerAd) : PlacementHolder(item) {

    /**
     * Kept as one field so that unbindView() removes the same instance that updateViews() added.
     */
    val observer = Observer { observable, any ->
        onViewModelChanged(observable, any)
    }

    private fun onViewModelChanged(observable: Observable?, any: Any?) {
        // Model changes that arrive while no root view is bound are dropped.
        if (rootView != null) {
            updateViews(observable as FetchableBannerAd)
        }
    }

    private fun onShowClicked(view: View) {
        (viewModel as FetchableBannerAd).startFetch()
    }

    private fun onHideClicked(view: View) {
        (viewModel as FetchableBannerAd).showAd()
    }

    fun updateViews(viewModel: FetchableBannerAd) {
        with(viewModel) {
            setLoading(isActive)
            // Exactly one of the two buttons is enabled: the show button once an ad is available,
            // the request button otherwise.
            if (isReady) {
                setButtonEnabled(showButton, true)
                setButtonEnabled(requestButton, false)
            } else {
                setButtonEnabled(showButton, false)
                setButtonEnabled(requestButton, true)
            }
        }
    }

    override fun updateViews() {
        (viewModel as FetchableBannerAd).addObserver(observer)
        requestButton?.setOnClickListener(::onShowClicked)
        showButton?.setOnClickListener(::onHideClicked)

    }

    override fun unbindView() {
        (viewModel as FetchableBannerAd).deleteObserver(observer)
    }

    override fun onViewModelBound(item: ViewModelItem) {
        updateViews(item as FetchableBannerAd)
    }

}
