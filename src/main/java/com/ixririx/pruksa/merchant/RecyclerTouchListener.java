package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.m {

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
                View child = recyclerView.a(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.h(child));
                }
            }
        });
    }

    @Override
    public void a(boolean enabled) {

    }

    @Override
    public boolean b(RecyclerView rv, MotionEvent e) {

        View child = rv.a(e.getX(), e.getY());




        if(child!=null&&clickListener!=null&&gestureDetector.onTouchEvent(e)){
        clickListener.onClick(child, rv.h(child));
        }


        return false;
    }

    public void a(RecyclerView rv, MotionEvent e) {
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
