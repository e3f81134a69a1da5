/*
 * Lets go of its adapter whenever it leaves the window. The constructors only pass through to
 * RecyclerView, so it can be built from code or inflated from XML.
 */
package com.evretec.robot.sounds;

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

    /**
     * Remove the adapter when the view is detached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the existing item views along with
        // setting the null adapter.
        swapAdapter(null, true);
    }
}
