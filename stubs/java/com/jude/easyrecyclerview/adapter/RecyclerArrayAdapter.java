// Stand-in for com.jude:easyrecyclerview (the library is not served), written from the app's calls alone.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of items of type T shown as headers, then the items, then footers.
 * Each header and footer gets a view type of its own (negative); items use type 0.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /** A header or footer row. */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    private final List<T> items = new ArrayList<>();
    private final List<ItemView> headers = new ArrayList<>();
    private final List<ItemView> footers = new ArrayList<>();
    private final SparseArray<ItemView> itemViewsByType = new SparseArray<>();
    private int nextItemViewType = -1;

    /**
     * The context is ignored in this stub, unlike the library's adapter, which keeps it and hands
     * it back through getContext().
     */
    public RecyclerArrayAdapter(Context context) {
    }

    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public void add(T item) {
        items.add(item);
        notifyItemInserted(headers.size() + items.size() - 1);
    }

    public void addAll(Collection<? extends T> collection) {
        int start = headers.size() + items.size();
        items.addAll(collection);
        notifyItemRangeInserted(start, collection.size());
    }

    public void insert(T item, int index) {
        items.add(index, item);
        notifyItemInserted(headers.size() + index);
    }

    public void clear() {
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(headers.size(), count);
    }

    public void addHeader(ItemView view) {
        headers.add(view);
        register(view);
        notifyItemInserted(headers.size() - 1);
    }

    public void addFooter(ItemView view) {
        footers.add(view);
        register(view);
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeAllFooter() {
        int count = footers.size();
        for (ItemView footer : footers) {
            itemViewsByType.removeAt(itemViewsByType.indexOfValue(footer));
        }
        footers.clear();
        notifyItemRangeRemoved(headers.size() + items.size(), count);
    }

    public int getFooterCount() {
        return footers.size();
    }

    int headerCount() {
        return headers.size();
    }

    // A fresh type per header/footer, so a recycled row never shows another one's view.
    private void register(ItemView view) {
        itemViewsByType.put(nextItemViewType--, view);
    }

    private ItemView itemViewAt(int position) {
        if (position < headers.size()) return headers.get(position);
        int footerIndex = position - headers.size() - items.size();
        return footerIndex >= 0 ? footers.get(footerIndex) : null;
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        ItemView view = itemViewAt(position);
        return view == null ? 0 : itemViewsByType.keyAt(itemViewsByType.indexOfValue(view));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemView view = itemViewsByType.get(viewType);
        if (view != null) return new BaseViewHolder<Object>(view.onCreateView(parent));
        return OnCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.owner = this;
        ItemView view = itemViewAt(position);
        if (view != null) {
            view.onBindView(holder.itemView);
        } else {
            holder.setData(items.get(position - headers.size()));
        }
    }
}
