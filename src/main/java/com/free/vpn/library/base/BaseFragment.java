/*
 * A Fragment base that keeps one main-thread Handler, resolves a Context that falls back to the
 * application instance while the fragment has no activity, and forwards resource and argument
 * helpers to the default implementations of ResourceProvider and ExtraProvider. Subclasses pass a
 * layout id to the constructor and override initData and initViews, which onViewCreated calls in
 * that order once the view exists. The post and postDelayed methods wrap Kotlin lambdas in
 * DelayedRunnable and queue them on the shared handler.
 */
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

import core.vpn.kit.library.support.ExtraProvider;
import core.vpn.kit.library.support.ResourceProvider;
import app.init.DelayedRunnable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadOnlyProperty;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

import java.util.List;

/**
 * Fragment 基类。
 */
abstract public class BaseFragment extends Fragment implements ExtraProvider, ResourceProvider {

    /**
     * Bound to the main looper, so blocks queued through post or postDelayed run on the UI thread
     * whichever thread queues them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public BaseFragment() {
        // With a layout id of 0, Fragment inflates nothing, so a subclass using this constructor
        // has to supply its view from onCreateView.
        this(0);
    }

    public BaseFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public Context basicContext() {
        // getActivity returns null before attach and after detach; the application singleton then
        // stands in, so resource lookups still get a Context.
        ContextWrapper activity = getActivity();
        return activity != null ? activity : VpnApplication.Companion.getInstance();
    }

    public int compatColor(@ColorRes int colorId) {
        // The resource helpers below pass this fragment as the provider to ResourceProvider's
        // default implementations; they add no logic of their own.
        return ResourceProvider.DefaultImpls.compatColor(this, colorId);
    }

    public Drawable compatDrawable(@DrawableRes int drawableId) {
        return ResourceProvider.DefaultImpls.compatDrawable(this, drawableId);
    }

    public int dimen(@DimenRes int dimenId) {
        return ResourceProvider.DefaultImpls.dimen(this, dimenId);
    }

    public int dip(float dpValue) {
        return ResourceProvider.DefaultImpls.dip(this, dpValue);
    }

    public int dip(int dpValue) {
        return ResourceProvider.DefaultImpls.dip(this, dpValue);
    }

    /**
     * The name and default value must be non-null; checkParameterIsNotNull throws before any
     * delegate is built.
     */
    public <T extends Parcelable> ReadOnlyProperty<ExtraProvider, T> extraObject(String name, T defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(defaultValue, "default");
        return ExtraProvider.DefaultImpls.extraObject(this, name, defaultValue);
    }

    public ReadOnlyProperty<ExtraProvider, Integer> extraInt(String name, int defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return ExtraProvider.DefaultImpls.extraInt(this, name, defaultValue);
    }

    public ReadOnlyProperty<ExtraProvider, Boolean> extraBoolean(String name, boolean defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return ExtraProvider.DefaultImpls.extraBoolean(this, name, defaultValue);
    }

    public ReadOnlyProperty<ExtraProvider, String> extraString(String name, String defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(defaultValue, "default");
        return ExtraProvider.DefaultImpls.extraString(this, name, defaultValue);
    }

    /**
     * With no default value, the delegate comes from the provider's overload that takes only a
     * name.
     */
    public <T extends Parcelable> ReadOnlyProperty<ExtraProvider, T> extraObject(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return ExtraProvider.DefaultImpls.extraObject(this, name);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtraProvider, List<T>> extraObjectList(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return ExtraProvider.DefaultImpls.extraObjectList(this, name);
    }

    public ReadOnlyProperty<ExtraProvider, List<String>> extraStringList(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        return ExtraProvider.DefaultImpls.extraStringList(this, name);
    }

    @Override
    public Bundle extraBundle() {
        // The provider reads extras from the fragment's arguments, which are null when none were
        // set.
        return getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // super runs first, then initData before initViews, so anything initViews reads that
        // initData prepares is already in place.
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

    public final <T> Lazy<T> simpleLazy(Function0<? extends T> initializer) {
        Intrinsics.checkParameterIsNotNull(initializer, "block");
        // NONE mode uses no locking, so a value built this way should only be read from one
        // thread, normally the main thread.
        return LazyKt.lazy(LazyThreadSafetyMode.NONE, initializer);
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
        Intrinsics.checkParameterIsNotNull(message, "message");
        ResourceProvider.DefaultImpls.toast(this, message);
    }

    /**
     * An empty hook that onViewCreated calls after initData.
     */
    public void initViews() {
    }

    /**
     * An empty hook that onViewCreated calls before initViews.
     */
    public void initData() {
    }

    public final void post(Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        // Each block is wrapped in a new DelayedRunnable and stays queued on the main handler
        // until it runs or the handler's callbacks are removed.
        handler.post(new DelayedRunnable(block));
    }

    public final void postDelayed(long delayMillis, Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        // The delay is in milliseconds and is counted from the moment of posting.
        handler.postDelayed(new DelayedRunnable(block), delayMillis);
    }
}
