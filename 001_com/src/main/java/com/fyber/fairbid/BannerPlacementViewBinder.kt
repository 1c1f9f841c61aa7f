/*
 * Binds a BannerPlacement view model to a row. It observes the model and re-renders whenever the
 * model notifies, moving the loaded banner view into the row's placeholder and toggling the
 * request and show buttons. The request button asks the model to show a banner in the placeholder.
 * The show button destroys the current banner, resets the model and notifies observers, so the row
 * redraws empty. unbindView drops the placeholder and the observer.
 */
package com.fyber.fairbid

import android.view.Gravity
import android.widget.FrameLayout
import android.view.ViewGroup
import com.fyber.fairbid.sdk.R
import java.util.Observer

class BannerPlacementViewBinder(item: BannerPlacement) : PlacementHolder(item) {

    private var placeholder: FrameLayout? = null

    override fun onViewModelBound(viewModel: ViewModelItem) {
        showBanner(viewModel as BannerPlacement)
    }

    override fun updateViews() {
        (viewModel as BannerPlacement).addObserver(observer)

        requestButton?.setOnClickListener {
            placeholder?.removeAllViews()
            (viewModel as BannerPlacement).showBanner(rootView?.findViewById(R.id.banner_placeholder))
        }

        showButton?.setOnClickListener {
            placeholder?.removeAllViews()

            with(viewModel as BannerPlacement) {
                bannerWrapper?.destroyBanner(true)
                repository.destroyAd(placementData)
                bannerWrapper = null
                isReady = false
                isActive = false
                notifyObservers()
            }
        }
    }

    override fun unbindView() {
        placeholder?.removeAllViews()
        placeholder = null
        (viewModel as BannerPlacement).deleteObserver(observer)
    }

    private val observer = Observer { o, arg -> showBanner(o as BannerPlacement) }

    private fun showBanner(viewModel: BannerPlacement) {
        val root = rootView ?: return
        placeholder = root.findViewById<FrameLayout>(R.id.banner_placeholder)

        setLoading(viewModel.isActive)

        val bannerWrapper = viewModel.bannerWrapper
        if (bannerWrapper != null) {
            placeholder?.removeAllViews()

            val banner = bannerWrapper.realBannerView
            (banner.parent as? ViewGroup)?.removeView(banner)

            val layoutParams = FrameLayout.LayoutParams(
                bannerWrapper.adWidth,
                bannerWrapper.adHeight
            )
            layoutParams.gravity = Gravity.CENTER

            placeholder?.addView(banner, layoutParams)

            // With a banner present, only the show button is enabled; without one, only the
            // request button is.
            showButton?.apply {
                setButtonEnabled(this, true)
                setButtonEnabled(requestButton, false)
            }
        } else {
            showButton?.apply {
                setButtonEnabled(this, false)
                setButtonEnabled(requestButton, true)
            }
        }
    }
}
