package com.free.vpn.shoora.main;

import com.free.vpn.shoora.main.model.ConnectModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Step posted by MainActivity$h that applies the captured Connected state 700 ms after
 * finishConnecting, so the finish animation plays before the views switch, unless the model has
 * moved on by then.
 */
public final class MainActivity$h$a extends Lambda implements Function0 {
    public final ConnectModel.ConnectState $state;
    public final MainActivity$h this$0;

    public MainActivity$h$a(ConnectModel.ConnectState state, MainActivity$h receiver$0) {
        super(0);
        this.$state = state;
        this.this$0 = receiver$0;
    }

    @Override
    public Object invoke() {
        applyState();
        return Unit.INSTANCE;
    }

    public final void applyState() {
        // A state that came during the delay is already shown and stands.
        if (this.this$0.activity.connectModel$delegate.getValue().getStateData().getValue() != this.$state) return;
        this.this$0.activity.setConnectState(this.$state);
    }
}
