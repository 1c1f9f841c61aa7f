/*
 * Splash screen for the test suite that changes over time. onResume posts two delayed messages to
 * the EventBus main-thread handler. The shorter delay reveals a progress group and a close button,
 * the longer one switches the progress text to an extended-wait message, and onPause cancels both.
 * Because the delays are posted again on every resume, each return to the foreground restarts both
 * timers from zero.
 */
package com.fyber.fairbid;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.bus.EventBus;

public final class SplashScreenFragment extends Fragment {

    private static final int MSG_SPLASH_SCREEN_SHORT_DELAY_REACHED = 3;
    private static final int MSG_SPLASH_SCREEN_LONG_DELAY_REACHED = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fb_fragment_splash_screen, container, false);

        final TextView sdkVersion = view.findViewById(R.id.sdk_version);
        sdkVersion.setText(getString(R.string.fb_ts_sdk_version, "3.54.0"));

        // Closing finishes the whole host Activity, not just this fragment.
        view.findViewById(R.id.TestSuite_CloseImageButton).setOnClickListener(v -> getActivity().finish());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each code is both the receiver key registered here and the what of the message posted
        // below.
        EventBus.registerReceiver(MSG_SPLASH_SCREEN_SHORT_DELAY_REACHED, messageCallback);
        EventBus.registerReceiver(MSG_SPLASH_SCREEN_LONG_DELAY_REACHED, messageCallback);

        Handler eventBusMainThread = EventBus.eventBusMainThread;
        eventBusMainThread.sendEmptyMessageDelayed(
                MSG_SPLASH_SCREEN_SHORT_DELAY_REACHED, getResources().getInteger(R.integer.fb_splash_screen_min_duration));

        eventBusMainThread.sendEmptyMessageDelayed(
                MSG_SPLASH_SCREEN_LONG_DELAY_REACHED, getResources().getInteger(R.integer.fb_splash_screen_extended_duration));
    }

    @Override
    public void onPause() {
        EventBus.unregisterReceiver(MSG_SPLASH_SCREEN_SHORT_DELAY_REACHED, messageCallback);
        EventBus.unregisterReceiver(MSG_SPLASH_SCREEN_LONG_DELAY_REACHED, messageCallback);

        Handler eventBusMainThread = EventBus.eventBusMainThread;
        // Removing the pending messages stops the callback from touching getView once the fragment
        // is no longer resumed.
        eventBusMainThread.removeMessages(MSG_SPLASH_SCREEN_LONG_DELAY_REACHED);
        eventBusMainThread.removeMessages(MSG_SPLASH_SCREEN_SHORT_DELAY_REACHED);

        super.onPause();
    }

    public final Handler.Callback messageCallback = msg -> {

        switch (msg.what) {
            case MSG_SPLASH_SCREEN_SHORT_DELAY_REACHED: {
                getView().findViewById(R.id.progress_group).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.TestSuite_CloseImageButton).setVisibility(View.VISIBLE);
                break;
            }

            // Fires after the extended duration; only the message text changes, and the visibility
            // set by the short step stays.
            case MSG_SPLASH_SCREEN_LONG_DELAY_REACHED:
                final TextView textView = getView().findViewById(R.id.progress_message);
                textView.setText(R.string.fb_ts_configuration_fetching_extended);
                break;
        }

        return false;
    };
}
