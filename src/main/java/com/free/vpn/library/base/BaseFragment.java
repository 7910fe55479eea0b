package com.free.vpn.library.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.free.vpn.shoora.VpnApplication;

import common.vpn.kit.library.contract.ExtraProvider;
import common.vpn.kit.library.contract.ResourceProvider;
import common.vpn.kit.library.runtime.BlockRunnable;

import g.e_2;
import g.h_2;
import g.s;

import java.util.List;

/**
 * Fragment 基类。
 */
abstract public class BaseFragment extends Fragment implements ExtraProvider, ResourceProvider {

    /**
     * Bound to the main looper, so blocks given to post and postDelayed always run on the UI
     * thread, whichever thread schedules them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A layout id of 0 makes Fragment inflate nothing, so a subclass using this constructor must
     * supply its own view.
     */
    public BaseFragment() {
        this(0);
    }

    public BaseFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public Context basicContext() {
        // getActivity() is null before attach and after detach. Falling back to the application
        // context keeps resource lookups and toasts working then, but without the activity's
        // theme.
        ContextWrapper activity = getActivity();
        return activity != null ? activity : VpnApplication.Companion.getApp();
    }

    public int compatColor(@ColorRes int colorId) {
        return ResourceProvider.DefaultImpls.compatColor(this, colorId);
    }

    public Drawable compatDrawable(@DrawableRes int drawableId) {
        return ResourceProvider.DefaultImpls.compatDrawable(this, drawableId);
    }

    public int dimen(@DimenRes int dimenId) {
        return ResourceProvider.DefaultImpls.dimen(this, dimenId);
    }

    public int dip(float dpValue) {
        return ResourceProvider.DefaultImpls.dip((ResourceProvider) this, dpValue);
    }

    public int dip(int pxValue) {
        return ResourceProvider.DefaultImpls.dip(this, pxValue);
    }

    public <T extends Parcelable> g.c0.a<ExtraProvider, T> extraObject(String field, T defaultValue) {
        g.b0.d.k_2.b(field, "name");
        g.b0.d.k_2.b(defaultValue, "default");
        return ExtraProvider.DefaultImpls.extraObject(this, field, defaultValue);
    }

    public g.c0.a<ExtraProvider, Integer> extraInt(String field, int defaultValue) {
        g.b0.d.k_2.b(field, "name");
        return ExtraProvider.DefaultImpls.extraInt(this, field, defaultValue);
    }

    public g.c0.a<ExtraProvider, Boolean> extraBoolean(String field, boolean defaultValue) {
        g.b0.d.k_2.b(field, "name");
        return ExtraProvider.DefaultImpls.extraBoolean(this, field, defaultValue);
    }

    public g.c0.a<ExtraProvider, String> extraString(String field, String defaultValue) {
        g.b0.d.k_2.b(field, "name");
        g.b0.d.k_2.b(defaultValue, "default");
        return ExtraProvider.DefaultImpls.extraString(this, field, defaultValue);
    }

    public <T extends Parcelable> g.c0.a<ExtraProvider, T> extraObject(String field) {
        g.b0.d.k_2.b(field, "name");
        return ExtraProvider.DefaultImpls.extraObject(this, field);
    }

    public <T extends Parcelable> g.c0.a<ExtraProvider, List<T>> extraObjectList(String field) {
        g.b0.d.k_2.b(field, "name");
        return ExtraProvider.DefaultImpls.extraObjectList(this, field);
    }

    public g.c0.a<ExtraProvider, List<String>> extraStringList(String field) {
        g.b0.d.k_2.b(field, "name");
        return ExtraProvider.DefaultImpls.extraStringList(this, field);
    }

    @Override
    public Bundle extraBundle() {
        // Every extra* delegate reads from these arguments, which stay null if none were ever set
        // on the fragment.
        return getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        g.b0.d.k_2.b(view, "view");
        // The order is fixed: super first, then initData before initViews, so views can be filled
        // from data that is already loaded. Both hooks run again each time a new view is created
        // for the same instance.
        super.onViewCreated(view, savedInstanceState);
        initData();
        initViews();
    }

    public float px2dip(int pxValue) {
        return ResourceProvider.DefaultImpls.px2dip(this, pxValue);
    }

    public float px2sp(int pxValue) {
        return ResourceProvider.DefaultImpls.px2sp(this, pxValue);
    }

    public final <T> e_2<T> simpleLazy(g.b0.c.a<? extends T> initializer) {
        g.b0.d.k_2.b(initializer, "block");
        return g.g_2.a(h_2.NONE, initializer);
    }

    public float sp2px(float spValue) {
        return ResourceProvider.DefaultImpls.sp2px(this, spValue);
    }

    public float sp2px(int spValue) {
        return ResourceProvider.DefaultImpls.sp2px(this, spValue);
    }

    public void toast(int messageId) {
        ResourceProvider.DefaultImpls.toast(this, messageId);
    }

    public void toast(String message) {
        g.b0.d.k_2.b(message, "message");
        ResourceProvider.DefaultImpls.toast(this, message);
    }

    /**
     * Optional hook, empty by default. It runs after initData on every view creation.
     */
    public void initViews() {
    }

    public void initData() {
    }

    public final void post(g.b0.c.a<s> block) {
        g.b0.d.k_2.b(block, "block");
        handler.post(new BlockRunnable(block));
    }

    public final void postDelayed(long delayMillis, g.b0.c.a<s> block) {
        g.b0.d.k_2.b(block, "block");
        // The block runs on the main thread about delayMillis after this call.
        handler.postDelayed(new BlockRunnable(block), delayMillis);
    }
}
