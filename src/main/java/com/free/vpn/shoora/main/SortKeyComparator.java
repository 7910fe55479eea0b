/*
 * Sorts AppListAdapter items case-insensitively by name by comparing their lower-cased sort keys.
 */
package com.free.vpn.shoora.main;

import com.free.vpn.shoora.main.adapter.AppListAdapter;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders app items ascending by sort key. compareValues places null keys before all others.
 */
public final class SortKeyComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b) {
        // Both arguments are cast, so any element that is not an AppItem throws
        // ClassCastException.
        return ComparisonsKt.compareValues(((AppListAdapter.AppItem) a).getSortKey(),
                ((AppListAdapter.AppItem) b).getSortKey());
    }
}
