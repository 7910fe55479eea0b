/*
 * Centered confirmation dialog that returns its answer through one Boolean callback: btnOk passes
 * true and btnClose passes false, and each then dismisses the dialog. Unlike ConnectErrorDialog,
 * it calls super.onCreate, and a touch outside the dialog always cancels it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.supervip.vpn.storm.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class StopConnectDialog extends Dialog {
    /**
     * Only the two button listeners invoke this; cancelling by an outside touch closes the dialog
     * without passing any value.
     */
    public final Function1<Boolean, Unit> block;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        this.setContentView(R.layout.stop_connect_dialog);
        window = this.getWindow();
        // Full-screen width is applied the same way as in ConnectErrorDialog: each lookup is
        // null-checked and the display width is copied into the window attributes.
        WindowManager windowManager = window != null ? window.getWindowManager() : null;
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        window = this.getWindow();
        WindowManager.LayoutParams attributes;
        if (window != null) {
            attributes = window.getAttributes();
            if (attributes != null) {
                Integer width;
                if (display != null) {
                    width = display.getWidth();
                } else {
                    width = null;
                }

                attributes.width = width;
            }
        }

        this.setCanceledOnTouchOutside(true);
        this.findViewById(com.free.vpn.shoora.R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                StopConnectDialog.this.block.invoke(false);
                StopConnectDialog.this.dismiss();
            }
        });
        this.findViewById(com.free.vpn.shoora.R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                StopConnectDialog.this.block.invoke(true);
                StopConnectDialog.this.dismiss();
            }
        });
    }

    /**
     * Only the callback is stored here; the layout and listeners are bound later in onCreate.
     */
    public StopConnectDialog(Context context, Function1<? super Boolean, Unit> block) {
        super(context, R.style.VpnDialog);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.block = (Function1) block;
    }
}
