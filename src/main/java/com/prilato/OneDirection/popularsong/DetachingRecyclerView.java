/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window, and
 * otherwise behaves like the standard widget.
 */
package com.prilato.OneDirection.popularsong;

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

    /**
     * super runs first. The true argument to swapAdapter also removes and recycles the current
     * item views, so none of them stay attached after detach.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // disconnect adapter from recycler view
        swapAdapter(null, true);
    }
}
