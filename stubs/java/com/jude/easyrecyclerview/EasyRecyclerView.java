// Stand-in for com.jude:easyrecyclerview (the library is not served), written from the app's calls alone.
package com.jude.easyrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout holding a RecyclerView, which it passes the app's calls on to. */
public class EasyRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** Sets the adapter (this stand-in shows no progress view while the list is empty). */
    public void setAdapterWithProgress(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /** The listener gets the inner RecyclerView as its recyclerView argument. */
    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }
}
