/*
 * Builds list rows for the network instances in a placement. Each row shows the network icon and
 * display name, the instance ID, eCPM lines chosen by instance type, and a status icon chosen by
 * request status. The base adapter walks the items list through getCount and getItemAt, calls
 * createView to inflate a row and calls bindView to fill it. bindView reads everything from the
 * instance passed in, so replacing items is what changes the rows' content.
 */
package com.fyber.fairbid

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.sdk.R

class NetworkInstanceListAdapter(inflater: LayoutInflater) : BaseInflaterAdapter(inflater) {

    /** Instances to be displayed. */
    var items: List<TestSuiteNetworkInstance> = listOf()

    override fun createView(
        inflater: LayoutInflater,
        position: Int,
        parent: ViewGroup
    ): View {
        // Inflates with attachToRoot set to false, so the row comes back unattached and the list
        // view adds it itself.
        return inflater.inflate(
            R.layout.fb_row_instance_in_placement,
            parent,
            false
        )
    }

    override fun bindView(view: View, viewModel: Any) {
        val instance = viewModel as TestSuiteNetworkInstance
        val icon = view.findViewById<ImageView>(R.id.network_icon)
        val networkName = view.findViewById<TextView>(R.id.network_name)
        val autoEcpm = view.findViewById<TextView>(R.id.instance_auto_ecpm)
        val manualEcpm = view.findViewById<TextView>(R.id.instance_manual_ecpm)
        val instanceId = view.findViewById<TextView>(R.id.instance_id)
        // The ID is made visible on every bind, so only the MARKETPLACE branch below can hide it.
        instanceId.visibility = View.VISIBLE
        val instanceStatus = view.findViewById<ImageView>(R.id.instance_status)

        icon.setImageResource(instance.networkIcon)

        // Looks up the Network entry whose canonical name equals the instance's network name. With
        // no match, the raw network name is shown instead.
        val nonMarketingName =
            Network.values().firstOrNull { it.canonicalName == instance.networkName }
        networkName.text = nonMarketingName?.marketingName ?: instance.networkName

        instanceId.text = "ID: ${instance.id}"

        val context = view.context
        when (instance.instanceType) {
            InstanceType.TRADITIONAL -> {
                autoEcpm.text = context.getString(
                    R.string.auto_ecpm,
                    instance.autoECpm.toString()
                )
                // A manual eCPM of exactly 0.0 counts as unset: the manual line is hidden and the
                // auto eCPM is bold. Any other value, for example 1.5, shows the manual line in
                // bold and the auto line in normal weight.
                if (instance.manualECpm == 0.0) {
                    manualEcpm.visibility = View.GONE
                    autoEcpm.setTypeface(autoEcpm.typeface, Typeface.BOLD)
                    manualEcpm.setTypeface(manualEcpm.typeface, Typeface.NORMAL)
                } else {
                    manualEcpm.visibility = View.VISIBLE
                    manualEcpm.setTypeface(manualEcpm.typeface, Typeface.BOLD)
                    autoEcpm.setTypeface(autoEcpm.typeface, Typeface.NORMAL)
                    manualEcpm.text = context.getString(
                        R.string.manual_ecpm,
                        instance.manualECpm.toString()
                    )
                }
            }
            else -> {
                // Every type other than TRADITIONAL hides both eCPM lines, and MARKETPLACE also
                // hides the instance ID.
                if (instance.instanceType == InstanceType.MARKETPLACE) {
                    instanceId.visibility = View.GONE
                }
                autoEcpm.visibility = View.GONE
                manualEcpm.visibility = View.GONE
            }
        }

        val status = instance.requestStatus
        // The status icon is hidden only for IDLE; every other status shows it.
        if (status == InstanceStatus.IDLE) {
            instanceStatus.visibility = View.GONE
        } else {
            instanceStatus.visibility = View.VISIBLE
        }

        // The status icon is picked by the position of the status in its enum declaration
        when (status.ordinal) {
            // Ordinals 1 and 6 show the requesting icon. An ordinal not listed in any branch sets
            // no drawable, so the icon keeps whatever image it already had.
            1,
            6 -> instanceStatus.setImageDrawable(
                view.resources.getDrawable(
                    R.drawable.fb_instance_requesting
                )
            )

            2,
            7 -> instanceStatus.setImageDrawable(
                view.resources.getDrawable(
                    R.drawable.fb_instance_fill
                )
            )

            3,
            10,
            11,
            13,
            14 -> instanceStatus.setImageDrawable(
                view.resources.getDrawable(
                    R.drawable.fb_instance_failure
                )
            )

            4,
            9 -> instanceStatus.setImageDrawable(
                view.resources.getDrawable(
                    R.drawable.fb_instance_timeout
                )
            )

            8 -> instanceStatus.setImageDrawable(
                view.resources.getDrawable(
                    R.drawable.fb_instance_no_fill
                )
            )

            else -> {
            }
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemAt(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return -1
    }

    override fun getViewTypeCount(): Int {
        return 2
    }
}
