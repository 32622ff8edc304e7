package com.daimajia.swipe.helper;

import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.ShowMode;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper for assisting adapters with swipe.
 * It is to be paired with an adapter.
 */
public abstract class SwipeAdapterHelper implements SwipeAdapterInterface {

    /**
     * The adapter this helper is paired with.
     */
    protected BaseAdapter adapter;

    /**
     * Defaults to Single mode.
     */
    private ShowMode mode = ShowMode.Single;
    /**
     * Sentinel meaning no item is open; openPosition starts at this value.
     */
    public final int invalidPosition = -1;

    protected int openPosition = invalidPosition;

    protected Set<Integer> openPositions = new HashSet<Integer>();
    protected Set<SwipeLayout> swipeLayouts = new HashSet<SwipeLayout>();


    /**
     * Constructor
     *
     * @param adapter The adapter to be paired with.
     */
    public SwipeAdapterHelper(BaseAdapter adapter) {
        // Fails at construction, so every helper always holds a non-null adapter that also
        // implements SwipeAdapterInterface.
        if (adapter == null) {
            throw new IllegalArgumentException("Adapter can not be null");
        }
        if (!(adapter instanceof SwipeAdapterInterface)) {
            throw new IllegalArgumentException("adapter should implement the SwipeAdapterInterface");
        }
        this.adapter = adapter;
    }
}
