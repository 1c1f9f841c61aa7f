/*
 * The test-mode row of the Test Suite network status screen. It shows the adapter's test-mode
 * message and, when the state's flag is set, the "test mode on" label. The row can be tapped, to
 * switch test mode, only when the network supports test mode. It has no row until a state is set.
 */
package com.fyber.fairbid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fyber.fairbid.sdk.R

class TestModeAdapter(
    inflater: LayoutInflater,
    private val onClick: () -> Unit,
    private val isTestModeAvailable: Boolean
) : BaseInflaterAdapter(inflater) {

    /**
     * The test-mode message and whether test mode is on or cannot be used.
     */
    var testModeState: Pair<String, Boolean>? = null

    override fun createView(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): View =
        inflater.inflate(R.layout.fb_row_info_two_lines, parent, false)

    override fun bindView(view: View, item: Any) {
        val state = item as Pair<*, *>
        view.findViewById<View>(R.id.primary_icon).visibility = View.GONE
        view.findViewById<TextView>(R.id.text_first_line).text = state.first as String
        view.findViewById<View>(R.id.text_second_line).visibility = View.GONE
        val testModeText = view.findViewById<TextView>(R.id.testmode_text_view)
        if (state.second == true) {
            testModeText.visibility = View.VISIBLE
            testModeText.setText(R.string.testMode_on)
        } else {
            testModeText.visibility = View.GONE
        }
        view.isEnabled = isTestModeAvailable
        view.setOnClickListener(if (isTestModeAvailable) View.OnClickListener { onClick() } else null)
    }

    override fun getCount(): Int = if (testModeState == null) 0 else 1

    override fun getItemAt(position: Int): Any = testModeState!!

    override fun getItemId(position: Int): Long = position.toLong()
}
