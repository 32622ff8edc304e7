/*
 * Shows a hidden view in one of two ways. fadeIn makes the view visible at zero alpha and animates
 * it to full opacity over the given duration. circularReveal grows a circle from a point near the
 * right edge, and needs Lollipop. Callback events reach a RevealCallback through RevealListener or
 * CircularRevealListener.
 */
package com.miguelcatalan.materialsearchview.utils;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

public class RevealAnimator {

    public static int duration = 400;

    public static void fadeIn(View view, int duration, RevealCallback callback) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        // A null callback installs no listener, because RevealListener calls its callback without
        // a null check.
        RevealListener listener =
                callback != null
                        ? new RevealListener(callback)
                        : null;
        // A ViewPropertyAnimatorCompat starts on its own once configured, so no start call is
        // needed.
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        animator.alpha(1f);
        animator.setDuration(duration);
        animator.setListener(listener);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void circularReveal(View view, RevealCallback callback) {
        // reveal centre sits 24dp in from the right edge, vertically centred
        int x = view.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, view.getResources().getDisplayMetrics());
        int y = view.getHeight() / 2;
        Animator anim =
                ViewAnimationUtils.createCircularReveal(
                        view,
                        x,
                        y,
                        0,
                        Math.max(view.getWidth(), view.getHeight()));
        // The view is made visible after the animator is created but before it starts, so the
        // first clipped frame is drawn.
        view.setVisibility(View.VISIBLE);
        anim.addListener(new CircularRevealListener(callback, view));
        anim.start();
    }

    public interface RevealCallback {
        boolean onRevealStart(View view);

        boolean onRevealEnd(View view);

        boolean onRevealCancel(View view);
    }

}
