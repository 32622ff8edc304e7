/*
 * Turns ViewPropertyAnimator events into RevealCallback calls. Start does nothing. End and cancel
 * pass the view to the callback, and when the callback returns false they turn off the view's
 * drawing cache.
 */
package com.miguelcatalan.materialsearchview.utils;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

final class RevealListener implements ViewPropertyAnimatorListener {

    final RevealAnimator.RevealCallback callback;

    RevealListener(final RevealAnimator.RevealCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(final View view) {

    }

    @Override
    public void onAnimationEnd(final View view) {
        // A true return leaves the drawing cache as it was, so the callback takes charge of it.
        if (!this.callback.onRevealEnd(view)) {
            view.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public void onAnimationCancel(final View view) {
        if (!this.callback.onRevealCancel(view)) {
            view.setDrawingCacheEnabled(false);
        }
    }

}
