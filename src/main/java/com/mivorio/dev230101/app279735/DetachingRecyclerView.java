/*
 * A RecyclerView that drops its adapter when it is removed from the window; the constructors only
 * pass through to RecyclerView.
 */
package com.mivorio.dev230101.app279735;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the views it currently shows, not
        // keep them for the next adapter.
        swapAdapter(null, true);
    }
}
