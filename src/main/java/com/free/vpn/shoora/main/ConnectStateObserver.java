/*
 * Forwards connection states to MainActivity's setConnectState, with one exception. On a
 * Connecting-to-Connected change it first finishes the connect animation, then posts
 * DelayedConnectedState through the activity's postDelayed to apply the new state later.
 */
package com.free.vpn.shoora.main;

import androidx.lifecycle.Observer;

import com.free.vpn.shoora.main.model.ConnectModel;

/**
 * Connection state observer. It ignores null, delays a Connecting to Connected change by 700 ms
 * after finishConnecting, and applies every other state at once.
 */
public final class ConnectStateObserver implements Observer<ConnectModel.ConnectState> {
    public final MainActivity activity;

    public ConnectStateObserver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onChanged(ConnectModel.ConnectState state) {
        if (state != null) {
            // connectState still holds the previous state here, since setConnectState has not run
            // yet.
            if (state.isConnected() && this.activity.connectState.isConnecting()) {
                // state changes from connecting to connected
                this.activity.connectAnimHelper.finishConnecting();
                // The observer itself is passed so the delayed step can reach the activity and
                // check the model again when it runs.
                this.activity.postDelayed(700L, new DelayedConnectedState(state, this));
            } else {
                this.activity.setConnectState(state);
            }
        }
    }
}
