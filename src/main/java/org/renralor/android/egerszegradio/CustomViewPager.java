/*
 * A ViewPager that clears focus in its own subtree at the end of each touch and moves focus to its
 * parent, so editable fields in pages lose focus. All other touch handling is the base class's.
 */
package org.renralor.android.egerszegradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {



    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);

    }

    public CustomViewPager(Context context) {
        super(context);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Ez miatt megy el a focus a szerkeszthető mezőkről
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            clearFocus();
            ((ViewGroup)getParent()).requestFocus(); // szülőt focusra kell állítani
        }

        return super.onTouchEvent(ev);
    }


}
