package com.privelin.cartes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Gallery that, once the finger lifts, moves the selection off the first and last items if there
 * are at least three.
 */
public class CustomGallery extends Gallery implements View.OnTouchListener {

    boolean isHold = false;

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
        // Selection callbacks fire only when a fling settles, not for every item passed on the
        // way.
        this.setCallbackDuringFling(false);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // isHold is cleared first, because stickToBorder does nothing while it is set.
            isHold = false;
            this.stickToBorder();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isHold = true;
        }

        // The gallery still handles every touch itself; its result decides whether the event is
        // consumed.
        return super.onTouchEvent(event);
    }

    // Keeps the selection away from the first and last items once the touch is released
    public void stickToBorder(){
        if(!isHold){
            // Example: with 5 items, releasing on 0 selects 1 and releasing on 4 selects 3.
            if (this.getSelectedItemPosition() == 0 && getAdapter().getCount() >= 3) {
                this.setSelection(1, true);
            }
            if (this.getSelectedItemPosition() == getAdapter().getCount() - 1 && getAdapter().getCount() >= 3) {
                this.setSelection(getAdapter().getCount() - 2, true);
            }
        }
    }

}
