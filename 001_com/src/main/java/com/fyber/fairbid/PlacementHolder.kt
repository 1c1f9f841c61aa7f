/*
 * Binds a placement's view model to a reusable list-item view. It looks up the buttons and labels
 * and tags the view with the holder, so a later binding can detach it. Subclasses supply
 * unbindView, updateViews and onViewModelBound. bindView calls them in this order: unbind of any
 * earlier holder, then updateViews, then onViewModelBound. setLoading swaps which status view is
 * visible, and setButtonEnabled pairs the enabled flag with a matching background.
 */
package com.fyber.fairbid

import android.view.View
import com.fyber.fairbid.sdk.R

abstract class PlacementHolder(val viewModel: ViewModelItem) {
    var rootView: View? = null
    var requestButton: View? = null
    var showButton: View? = null
    var requestLabel: View? = null
    var instanceStatus: View? = null

    fun bindView(view: View) {
        // Detect old viewHolders
        @Suppress("LocalVariableName", "VariableNaming")
        (view.getTag(R.id.fb_ts_traditional_placement_holder_key) as? PlacementHolder)?.also { old_placementHolder ->
            if (old_placementHolder !== this) {
                // A different holder that owned this view before is unbound and has its references
                // cleared, so it no longer touches the view. Binding the same holder again skips
                // this step.
                old_placementHolder.unbindView()
                // Clean-up old view holder
                old_placementHolder.rootView = null
                old_placementHolder.requestButton = null
                old_placementHolder.showButton = null
                old_placementHolder.requestLabel = null
                old_placementHolder.instanceStatus = null
            }
        }

        this.rootView = view
        // Each lookup may give null when the layout has no view with that id, which is why every
        // later access uses safe calls.
        this.requestButton = view.findViewById(R.id.request)
        this.showButton = view.findViewById(R.id.show)
        this.requestLabel = view.findViewById(R.id.request_label)
        this.instanceStatus = view.findViewById(R.id.instance_status)

        requestButton?.contentDescription = "${viewModel.placementData.name} request button"
        showButton?.contentDescription = "${viewModel.placementData.name} show button"

        // Hold on to this viewHolder for later
        view.setTag(R.id.fb_ts_traditional_placement_holder_key, this)

        // updateViews runs before the request button is forced to enabled with the default
        // background, so whatever updateViews sets on that button is replaced here.
        updateViews()
        requestButton?.isEnabled = true
        requestButton?.setBackgroundResource(R.drawable.fb_ts_button_background_default)

        onViewModelBound(viewModel)
    }

    abstract fun unbindView()

    abstract fun updateViews()

    fun setLoading(loading: Boolean) {
        // The two views alternate: loading hides the label and shows the status, and not loading
        // does the reverse.
        requestLabel?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        instanceStatus?.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Called when bound to a ViewModelItem.
     */
    abstract fun onViewModelBound(viewModel: ViewModelItem)

    companion object {
        @JvmStatic
        fun setButtonEnabled(button: View?, enabled: Boolean) {
            // A null button is ignored.
            if (button != null) {
                button.setBackgroundResource(
                    if (enabled) {
                        R.drawable.fb_ts_button_background_default
                    } else {
                        R.drawable.fb_ts_button_background_disabled
                    },
                )
                button.isEnabled = enabled
            }
        }
    }
}
