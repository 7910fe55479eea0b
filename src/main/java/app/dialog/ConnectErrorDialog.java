/*
 * Centered error dialog that shows a title and detail text and reports the user's choice through
 * one callback: 0 for reconnect and 1 for OK. The caller decides whether the reconnect button
 * appears and whether the dialog can be cancelled. All views are bound in onCreate, which Android
 * runs when the dialog is first shown. Each button invokes the callback first and then dismisses
 * the dialog.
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
import android.widget.TextView;

import com.supervip.vpn.storm.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectErrorDialog extends Dialog {
    public final String title;
    public final String detail;
    public final boolean showReconnect;
    public final boolean cancelable;
    /**
     * Receives 0 from btnReconnect and 1 from btnOk; NoOpClickHandler matches this type for
     * callers that ignore the choice.
     */
    public final Function1<Integer, Unit> onClick;

    public final Function1<Integer, Unit> getOnClick() {
        return this.onClick;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        this.setContentView(R.layout.dialog_connect_error);
        window = this.getWindow();
        // Window, WindowManager and Display are each looked up with a null check. The display
        // width is then written into the window attributes so the dialog spans the full screen
        // width.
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

        // Whether back or outside touch can cancel comes from the constructor.
        this.setCancelable(this.cancelable);
        TextView textView = this.findViewById(com.free.vpn.shoora.R.id.textTitle);
        Intrinsics.checkExpressionValueIsNotNull(textView, "textTitle");
        textView.setText(this.title);
        textView = this.findViewById(com.free.vpn.shoora.R.id.textDetail);
        Intrinsics.checkExpressionValueIsNotNull(textView, "textDetail");
        textView.setText(this.detail);
        // The reconnect button is hidden rather than removed, so its listener below is still
        // attached; GONE also releases its layout space.
        if (!this.showReconnect) {
            TextView reconnectButton = this.findViewById(com.free.vpn.shoora.R.id.btnReconnect);
            Intrinsics.checkExpressionValueIsNotNull(reconnectButton, "btnReconnect");
            reconnectButton.setVisibility(View.GONE);
        }

        this.findViewById(com.free.vpn.shoora.R.id.btnReconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The callback runs before dismiss, so it executes while the dialog is still
                // showing.
                ConnectErrorDialog.this.getOnClick().invoke(0);
                ConnectErrorDialog.this.dismiss();
            }
        });
        this.findViewById(com.free.vpn.shoora.R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ConnectErrorDialog.this.getOnClick().invoke(1);
                ConnectErrorDialog.this.dismiss();
            }
        });
    }

    /**
     * Stores the options that onCreate reads later. context, title, detail and onClick must be
     * non-null, and the VpnDialog style is applied.
     */
    public ConnectErrorDialog(Context context, String title, String detail, boolean showReconnect, boolean cancelable, Function1<? super Integer, Unit> onClick) {
        super(context, R.style.VpnDialog);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(detail, "detail");
        Intrinsics.checkParameterIsNotNull(onClick, "onClick");
        this.title = title;
        this.detail = detail;
        this.showReconnect = showReconnect;
        this.cancelable = cancelable;
        this.onClick = (Function1) onClick;
    }
}
