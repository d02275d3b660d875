// Stand-in for com.jude:easyrecyclerview (the library is not served), written from the app's calls alone.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A row of a RecyclerArrayAdapter, bound to one item of type M by setData. */
public class BaseViewHolder<M> extends RecyclerView.ViewHolder {
    RecyclerArrayAdapter<?> owner; // set by the adapter on bind, for getDataPosition

    public BaseViewHolder(ViewGroup parent, int layoutId) {
        this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    BaseViewHolder(View itemView) { // header and footer rows
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) itemView.findViewById(id);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /** The item's index among the items (its adapter position less the headers). */
    public int getDataPosition() {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || owner == null) return position;
        return position - owner.headerCount();
    }

    public void setData(M data) {
    }
}
