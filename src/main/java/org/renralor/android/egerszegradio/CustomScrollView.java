/*
 * A ScrollView that claims a touch gesture only when the motion is more vertical than horizontal,
 * so horizontal swipes reach its children. The fading edge is turned off.
 */
package org.renralor.android.egerszegradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView{

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector runs before the base check, so it sees every event even when the base class
        // declines. Both must agree for the scroll view to intercept.
        boolean intercept = mGestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event) && intercept;
    }


   class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A move of dx=3, dy=10 counts as vertical. Equal distances count as horizontal.
            return (Math.abs(distanceY) > Math.abs(distanceX));
        }
    }
}
