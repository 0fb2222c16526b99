/*
 * A RecyclerView whose constructors only forward to RecyclerView's, so it can be built in code or
 * inflated from layout XML, and which drops its adapter once it is detached.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Releases the adapter once the view is detached from its window
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views already laid out, not only the
        // adapter.
        swapAdapter(null, true);
    }
}
