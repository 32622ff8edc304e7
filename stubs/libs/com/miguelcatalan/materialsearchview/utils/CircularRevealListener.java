// Stand-in for MaterialSearchView's circular-reveal animator listener (com.miguelcatalan:materialsearchview
// is not served on Maven Central; the tree holds only RevealAnimator and RevealListener): passes the
// reveal's start, end and cancel on to the callback, like RevealListener does for the fade.
package com.miguelcatalan.materialsearchview.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class CircularRevealListener extends AnimatorListenerAdapter {
    final RevealAnimator.RevealCallback callback;
    final View view;

    CircularRevealListener(RevealAnimator.RevealCallback callback, View view) {
        this.callback = callback;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        callback.onRevealStart(view);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        callback.onRevealEnd(view);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        callback.onRevealCancel(view);
    }
}
