/*
 * Orders AppProxyAdapter items by title in String natural order, so uppercase titles come first;
 * any other type fails the cast.
 */
package com.free.vpn.shoora.main.adapter;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

final public class TitleComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues(((AppProxyAdapter.AppItem) a).getTitle(), ((AppProxyAdapter.AppItem) b).getTitle());
    }
}
