/*
 * Abstract ArrayAdapter for swipe lists, pairing each instance with its own AdapterSwipeHelper;
 * constructor arguments go unchanged to ArrayAdapter.
 */
package com.daimajia.swipe.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.daimajia.swipe.helper.AdapterSwipeHelper;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;

import java.util.List;

public abstract class SwipeArrayAdapter<T> extends ArrayAdapter implements SwipeAdapterInterface, SwipeItemMangerInterface {

    /**
     * The helper's constructor rejects adapters lacking SwipeAdapterInterface; this class
     * implements it.
     */
    private AdapterSwipeHelper helper = new AdapterSwipeHelper(this);

    public SwipeArrayAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

}
