package com.free.vpn.shoora.main.adapter;

import java.util.Comparator;

final public class TitleComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b) {
        // Both arguments are cast to AppItem, so using this comparator on any other element type
        // throws ClassCastException.
        return g.w.a.a(((AppProxyAdapter.AppItem) a).getTitle(), ((AppProxyAdapter.AppItem) b).getTitle());
    }
}
