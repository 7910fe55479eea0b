/*
 * A RecyclerView adapter for a list of apps that can be selected. setData replaces the list with
 * the items sorted by title; each row shows an icon, a title and the selected state. Tapping a row
 * toggles that item, rebinds the row and reports the item's data object and its new state to
 * itemSelectClick. The bulk helpers check, set or clear selection on every item and collect the
 * data objects of selected items, and findItemByAlphabet turns a letter into a row position.
 * selectAll and unSelectAll change only the model, so the caller has to refresh the views.
 */
package com.free.vpn.shoora.main.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.supervip.vpn.storm.R;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 应用代理适配器。
 */
public final class AppProxyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;

    /**
     * Filled only by setData, and always kept in the order of TitleComparator.
     */
    public final List<AppItem> items;

    public AppProxyAdapter(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        items = new ArrayList<>();
    }

    public final int findItemByAlphabet(char alphabet) {
        if (items.isEmpty()) {
            return -1;
        }
        // '#' becomes '[', the character just after 'Z', so it finds the first title that starts
        // past the uppercase letters.
        if (alphabet == '#') {
            alphabet = '[';
        }

        int index = 0;
        for (AppItem item : items) {
            // Items with empty titles are skipped but still counted, so the returned index still
            // matches the adapter position.
            if (!item.getTitle().isEmpty()) {
                final char first = item.getTitle().charAt(0);
                // The comparison is by raw char code and is case-sensitive. For example, sorted
                // titles "Alpha", "Zed", "beta" give index 1 for 'C' and index 2 for '#', because
                // 'b' comes after '['.
                if (first >= alphabet) {
                    return index;
                }
            }
            index++;
        }

        // -1 means that no title reaches the letter; an empty list also gives -1.
        return -1;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        final AppItem item = items.get(position);
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bindData(item);
            // The listener is set again on every bind, so a recycled row always acts on the item
            // it is currently showing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    // XOR with true flips the flag; only this row is rebound, and no notify call
                    // is made on the adapter.
                    item.setSelected(item.isSelected() ^ true);
                    ((ItemHolder) holder).bindData(item);
                    Function2<Object, Boolean, Unit> listener = getItemSelectClick();
                    if (listener != null) {
                        // The listener gets the item's data object, not the AppItem, together with
                        // the state after the toggle.
                        listener.invoke(item.getData(), item.isSelected());
                    }
                }
            });

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        return new ItemHolder(context, parent);
    }

    /**
     * Optional; while it is null, a tap only toggles the row.
     */
    public Function2<Object, ? super Boolean, Unit> itemSelectClick;

    public final Function2<Object, Boolean, Unit> getItemSelectClick() {
        return (Function2<Object, Boolean, Unit>) itemSelectClick;
    }

    public final void setItemSelectClick(Function2<Object, ? super Boolean, Unit> itemSelectClick) {
        this.itemSelectClick = itemSelectClick;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * An empty list counts as all selected, so this returns true.
     */
    public final boolean isAllSelect() {
        Collection candidates = items;
        boolean allSelected = true;
        if (!candidates.isEmpty()) {
            Iterator iterator = candidates.iterator();
            while (iterator.hasNext()) {
                if (!((AppItem) iterator.next()).isSelected()) {
                    allSelected = false;
                    break;
                }
            }
        }
        return allSelected;
    }

    /**
     * Changes the flags only; the rows show the change only after the caller notifies the adapter.
     */
    public final void selectAll() {
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            AppItem item = (AppItem) iterator.next();
            item.setSelected(true);
        }
    }

    public final void unSelectAll() {
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            AppItem item = (AppItem) iterator.next();
            item.setSelected(false);
        }
    }

    /**
     * Two passes: the first keeps the selected items, the second maps them to their data objects,
     * in title order.
     */
    public final List<Object> selectedItems() {
        Iterable source = items;
        Collection destination = new ArrayList();
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (((AppItem) element).isSelected()) {
                destination.add(element);
            }
        }

        Iterable selected = (Iterable) ((List) destination);
        // The target list starts with a capacity equal to the number of selected items.
        Collection target = new ArrayList(CollectionsKt.collectionSizeOrDefault(selected, 10));

        AppItem it;
        for (Iterator selectedIterator = selected.iterator(); selectedIterator.hasNext(); target.add(it.getData())) {
            it = (AppItem) selectedIterator.next();
        }

        return (List) target;
    }

    public final void setData(List<AppItem> data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        items.clear();
        // sortedWith builds a new sorted list, so the caller's list is left unchanged; this method
        // does not notify the adapter.
        items.addAll(CollectionsKt.sortedWith(data, new TitleComparator()));
    }

    /**
     * 应用项。
     */
    public static final class AppItem {

        private final Drawable icon;

        private final String title;

        private boolean selected;

        /**
         * A non-null payload that is handed back to the select listener and returned by
         * selectedItems.
         */
        private final Object data;

        public final Drawable getIcon() {
            return icon;
        }

        public final String getTitle() {
            return title;
        }

        public final boolean isSelected() {
            return selected;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }

        public final Object getData() {
            return data;
        }

        /**
         * title and data must be non-null, while icon may be null; defSelected sets the starting
         * state.
         */
        public AppItem(String title, Drawable icon, boolean defSelected, Object data) {
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(data, "data");
            this.title = title;
            this.icon = icon;
            selected = defSelected;
            this.data = data;
        }



    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {


        public final void bindData(AppItem item) {
            Intrinsics.checkParameterIsNotNull(item, "item");
            TextView textTitle = this.itemView.findViewById(com.free.vpn.shoora.R.id.textTitle);
            Intrinsics.checkExpressionValueIsNotNull(textTitle, "itemView.textTitle");
            textTitle.setText(item.getTitle());
            ImageView imageSelect = this.itemView.findViewById(com.free.vpn.shoora.R.id.imageSelect);
            Intrinsics.checkExpressionValueIsNotNull(imageSelect, "itemView.imageSelect");
            imageSelect.setSelected(item.isSelected());
            // A null icon clears the one a recycled row still shows.
            ((ImageView) this.itemView.findViewById(com.free.vpn.shoora.R.id.imageAppIcon)).setImageDrawable(item.getIcon());

        }

        public ItemHolder(Context context, ViewGroup parent) {
            // attachToRoot is false, so the RecyclerView attaches the row itself while the parent
            // still supplies its layout params.
            super(LayoutInflater.from(context).inflate(R.layout.layout_app_proxy_item, parent, false));

        }
    }
}
