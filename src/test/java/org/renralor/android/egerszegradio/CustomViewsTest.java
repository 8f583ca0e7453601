package org.renralor.android.egerszegradio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private boolean intercepts(float dx, float dy) {
        CustomScrollView scroll = new CustomScrollView(activity, null);
        View tall = new View(activity);
        tall.setMinimumHeight(1000);
        scroll.addView(tall);
        activity.setContentView(scroll, new FrameLayout.LayoutParams(100, 100));
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 100);
        scroll.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 90));
        return scroll.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 50 + dx, 90 - dy));
    }

    @Test
    public void scrollViewInterceptsOnlyMostlyVerticalDrags() {
        assertTrue(intercepts(0, 80));
        assertFalse(intercepts(80, 60));
    }

    @Test
    public void viewPagerHandsFocusToParentOnLift() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setFocusableInTouchMode(true);
        CustomViewPager pager = new CustomViewPager(activity);
        pager.setFocusableInTouchMode(true);
        parent.addView(pager);
        activity.setContentView(parent);
        assertTrue(pager.requestFocus());
        pager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(pager.isFocused());
        pager.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
        assertFalse(pager.isFocused());
        assertTrue(parent.isFocused());
    }
}
