/*
 * A single-method callback interface; implementers put their load-more action in onLoadMore.
 */
package com.ixririx.pruksa.merchant;

public interface OnLoadMoreListener {

    void onLoadMore();
}
