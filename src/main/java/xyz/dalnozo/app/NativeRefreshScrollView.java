/*
 * Scroll view that runs a refresh callback when it sees a pull-down gesture. It watches the raw
 * touch stream in both the intercept and touch handlers without consuming any events.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.function.BooleanSupplier;

public final class NativeRefreshScrollView extends ScrollView {
    /**
     * A value of -1 in `y` means no gesture is being tracked. It is only set from a down event
     * that starts while the view is scrolled to the top.
     */
    private final Runnable refresh; private final BooleanSupplier allowed; private float x, y = -1f;
    public NativeRefreshScrollView(Context c, Runnable refresh, BooleanSupplier allowed) {
        super(c); this.refresh = refresh; this.allowed = allowed;
    }
    // A long, mostly vertical downward drag that starts at the top of the scroll triggers a refresh.
    private void observe(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { x = e.getX(); y = getScrollY() == 0 ? e.getY() : -1f; return; }
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = e.getY() - y, dx = Math.abs(e.getX() - x);
            // Example: at a density of 2.0 the threshold is 220 px. A drag with dy of 300 and dx
            // of 150 fires, because 300 is greater than 220 and greater than 225. Firing also
            // requires that the view is still at the top and that the `allowed` supplier agrees.
            boolean fire = y >= 0 && getScrollY() == 0 && dy > 110f * getResources().getDisplayMetrics().density && dy > dx * 1.5f && allowed.getAsBoolean();
            y = -1f; if (fire) post(refresh);
        } else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) y = -1f;
    }
    /**
     * Observing here as well lets the gesture be seen when a child view handles the touches.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) { observe(event); return super.onInterceptTouchEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event) { observe(event); return super.onTouchEvent(event); }
}
