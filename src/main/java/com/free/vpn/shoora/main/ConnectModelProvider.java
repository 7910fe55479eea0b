/*
 * A stateless no-argument function whose invoke always returns ConnectModel's process-wide
 * singleton. Any lazy holder built from it therefore yields the same model.
 */
package com.free.vpn.shoora.main;

import com.free.vpn.shoora.main.model.ConnectModel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the shared ConnectModel instance for the lazy connectModel field. One stateless object
 * serves every activity.
 */
public final class ConnectModelProvider extends Lambda<ConnectModel> implements Function0<ConnectModel> {
    public static final ConnectModelProvider instance = new ConnectModelProvider();

    public ConnectModelProvider() {
        // Arity 0 is the number of parameters invoke takes, as Kotlin's Lambda base expects.
        super(0);
    }

    @Override
    public final ConnectModel invoke() {
        return ConnectModel.Companion.getInstance();
    }
}
