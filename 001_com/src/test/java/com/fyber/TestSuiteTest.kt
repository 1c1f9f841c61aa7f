/*
 * Drives the Test Suite screens after a real start. The helper texts lays a screen out and gathers
 * every visible text, and clickItem clicks a list row. The first test walks from the status frame
 * to the network list and back, then to the placement list with its search filter and a request.
 * The second checks that a network failing to start brings up the issues popup and that a later
 * bus message does not bring it up again.
 */
package com.fyber

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The texts a screen shows, once laid out. */
private fun texts(activity: Activity): List<String> {
    // Measures and lays out the decor view at a fixed 480 by 4000 px so that list views create
    // their rows; before a layout pass a ListView has no children to read.
    val root = activity.window.decorView
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, 480, 4000)
    val found = mutableListOf<String>()
    fun walk(view: View) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops there.
        if (view.visibility != View.VISIBLE) return
        // EditText and Button are TextViews too, so their texts are gathered as well.
        if (view is TextView) found += view.text.toString()
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(root)
    return found
}

/**
 * Builds the row view from the adapter and hands it to performItemClick with its id, which calls
 * the list's item click listener without a touch.
 */
private fun ListView.clickItem(position: Int) =
    performItemClick(adapter.getView(position, null, this), position, adapter.getItemId(position))

/** FairBid.showTestSuite and the Test Suite's screens, as a person walks them. */
@RunWith(RobolectricTestRunner::class)
class TestSuiteTest {
    @Test
    fun testSuiteListsNetworksAndPlacementsAndRequestsThroughItsOwnButtons() {
        val harness = StartHarness(
            listOf("1001:interstitial:unityads=Interstitial_Android", "1003:banner:unityads=Banner_Android"),
            listOf("unityads:game_id=1", "chartboost")
        )
        // Set before the start; the request at the end expects the winner line to name
        // Marketplace.
        harness.server.exchangeBid = 3.0
        val host = harness.start()
        harness.await { "started" in it }
        // showTestSuite only starts an activity through an intent, so the test builds that
        // activity itself from the intent's class name.
        FairBid.showTestSuite(host)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val suite = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        // The status frame is awaited rather than looked up once, since it may appear after setup.
        harness.await { suite.findViewById<View>(R.id.TestSuite_StatusFrame) != null }

        suite.findViewById<View>(R.id.TestSuite_StatusFrame).performClick()
        harness.await { suite.findViewById<View>(R.id.TestSuite_NetworkList) != null }
        // Awaited, because the rows may be bound after the list view appears.
        harness.await { texts(suite).containsAll(listOf("Unity Ads", "Chartboost")) }
        // Binding a row does not change the list's data.
        var changes = 0
        val networks = suite.findViewById<ListView>(R.id.TestSuite_NetworkList)
        networks.adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() { changes++ }
        })
        // Binds row 0 directly, outside any layout, so any onChanged fired by binding would be
        // counted.
        networks.adapter.getView(0, null, networks)
        assertEquals(0, changes)
        // Back returns to the first screen, where the placements entry is then awaited.
        suite.findViewById<View>(R.id.back).performClick()

        harness.await { suite.findViewById<View>(R.id.TestSuite_Placements) != null }
        suite.findViewById<View>(R.id.TestSuite_Placements).performClick()
        harness.await { "interstitial 1001" in texts(suite) && "banner 1003" in texts(suite) }
        suite.findViewById<EditText>(R.id.placement_name_search).setText("interstitial")
        // Typing into the search box filters the list, so the banner row must disappear while the
        // interstitial row stays.
        harness.await { "interstitial 1001" in texts(suite) && "banner 1003" !in texts(suite) }

        // After the filter, row 0 is the interstitial placement.
        suite.findViewById<ListView>(R.id.placements_list).clickItem(0)
        harness.await { suite.findViewById<View>(R.id.request_button) != null }
        suite.findViewById<View>(R.id.request_button).performClick()
        harness.await { texts(suite).any { it.startsWith("Winner: Marketplace") } }
    }
}

/**
 * Starts with a network that fails to start and checks the issues popup comes up and is not
 * offered a second time.
 */
@RunWith(RobolectricTestRunner::class)
class TestSuitePopupTest {
    @Test
    fun aNetworkThatFailedToStartBringsUpTheIssuesPopupOnce() {
        // Chartboost has no app signature in the served configuration, so it fails to start. The
        // app is a debug build, where the popup is offered.
        val harness = StartHarness(listOf("1001:interstitial"), listOf("chartboost"))
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        harness.start()
        harness.await { "started" in it && it.any { line -> line.startsWith("network failed Chartboost") } }
        harness.await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(popup)
        assertTrue(popup.isShowing)
        // Dismisses the popup through its negative button, then waits until it stops showing.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        harness.await { !popup.isShowing }

        // A later update of the networks' statuses brings no second popup.
        ShadowAlertDialog.reset()
        // The dialog record was cleared just before, so any dialog found below can only come from
        // handling this message.
        EventBus.eventBusMainThread.sendEmptyMessage(1)
        harness.await { true }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
    }
}
