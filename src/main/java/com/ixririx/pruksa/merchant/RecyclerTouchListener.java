/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. A GestureDetector
 * built in the constructor watches the touch stream. onInterceptTouchEvent finds the child under
 * each event and calls onClick when the detector reports a completed single tap. The detector's
 * long-press callback looks up the child itself and calls onLongClick. Positions come from
 * getChildAdapterPosition, which can be RecyclerView.NO_POSITION for a child that is not yet laid
 * out.
 */
package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ClickListener clickListener;
    private GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean enabled) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());




        // Because && stops early, the detector only sees an event when a child is under it and a
        // listener exists; the detector returns true on the release of a single tap, through
        // onSingleTapUp.
        if(child!=null&&clickListener!=null&&gestureDetector.onTouchEvent(e)){
        clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }


        // Returning false never takes over the gesture, so scrolling and the child views still
        // receive their touches.
        return false;
    }

    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
