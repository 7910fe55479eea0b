/*
 * Maps each ConnectModel.ConnectState ordinal to a case number: Unconnected is 1, Connecting is 2
 * and Connected is 3, and any other state keeps the default 0.
 */
package app.state;

import com.free.vpn.shoora.main.model.ConnectModel;

// Ordinal lookup table for switches over ConnectModel.ConnectState
public final class ConnectStateMap {
    public static final int[] CONNECT_STATE_CASES = new int[ConnectModel.ConnectState.values().length];

    static {
        CONNECT_STATE_CASES[ConnectModel.ConnectState.Unconnected.ordinal()] = 1;
        CONNECT_STATE_CASES[ConnectModel.ConnectState.Connecting.ordinal()] = 2;
        CONNECT_STATE_CASES[ConnectModel.ConnectState.Connected.ordinal()] = 3;
    }
}
