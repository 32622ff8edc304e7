package com.ixririx.pruksa.merchant;

import android.content.Context;

import com.ixririx.pruksa.merchant_getset.Storegetset;

import java.util.ArrayList;

/**
 * The stores of one category: the same rows as the nearby store list.
 */
public class AdapterCategoryStore extends AdapterStoreList {

    public AdapterCategoryStore(Context context, ArrayList<Storegetset> stores) {
        super(context, stores);
    }
}
