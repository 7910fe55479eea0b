/*
 * The deferred half of the Connecting-to-Connected change. invoke applies the captured state to
 * the observer's activity only if the model still reports that same state, and returns Unit as
 * Function0 callers expect.
 */
package com.free.vpn.shoora.main;

import com.free.vpn.shoora.main.model.ConnectModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Step posted by ConnectStateObserver that applies the captured Connected state 700 ms after
 * finishConnecting, so the finish animation plays before the views switch, unless the model has
 * moved on by then.
 */
public final class DelayedConnectedState extends Lambda implements Function0 {
    public final ConnectModel.ConnectState state;
    public final ConnectStateObserver observer;

    public DelayedConnectedState(ConnectModel.ConnectState state, ConnectStateObserver observer) {
        super(0);
        this.state = state;
        this.observer = observer;
    }

    @Override
    public Object invoke() {
        applyState();
        return Unit.INSTANCE;
    }

    public final void applyState() {
        // A state that came during the delay is already shown and stands.
        if (this.observer.activity.connectModelLazy.getValue().getStateData().getValue() != this.state) return;
        this.observer.activity.setConnectState(this.state);
    }
}
