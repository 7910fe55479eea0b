package app.state;

import com.free.vpn.shoora.main.model.ConnectModel;

// Ordinal lookup table for switches over ConnectModel.ConnectState
public final class ConnectStateMap {
    /**
     * Sized by the enum's value count so every ordinal has a slot. States left unset keep 0, which
     * a switch treats as its default branch.
     */
    public static final int[] $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState = new int[ConnectModel.ConnectState.values().length];

    static {
        // Case numbers 1 to 3 follow this order of states.
        $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState[ConnectModel.ConnectState.Unconnected.ordinal()] = 1;
        $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState[ConnectModel.ConnectState.Connecting.ordinal()] = 2;
        $SwitchMap$com$free$vpn$shoora$main$model$ConnectModel$ConnectState[ConnectModel.ConnectState.Connected.ordinal()] = 3;
    }
}
