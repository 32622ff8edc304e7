package com.daimajia.swipe.helper;

import android.widget.BaseAdapter;

/**
 * Implementation of a {@link SwipeAdapterHelper} for {@link BaseAdapter}.
 */
public class AdapterSwipeHelper extends SwipeAdapterHelper {

    /**
     * The {@link BaseAdapter} of this implementation.
     */
    protected BaseAdapter baseAdapter;

    /**
     * Constructor of this implementation of a {@link SwipeAdapterHelper}.
     *
     * @param adapter The {@link BaseAdapter} it is paired with.
     */
    public AdapterSwipeHelper(BaseAdapter adapter) {
        // The superclass rejects a null adapter or one that does not implement
        // SwipeAdapterInterface, so baseAdapter is never set to such an adapter.
        super(adapter);
        baseAdapter = adapter;
    }
}
