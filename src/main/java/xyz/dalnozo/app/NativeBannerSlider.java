/*
 * Shows up to four JSON banners in a view flipper with one tappable dot per slide, auto-advancing
 * every six seconds. The `advance` runnable and `schedule` share one main-thread handler. The
 * lifecycle hooks start and stop that handler, and so do touch, dot taps and window visibility.
 * Horizontal swipes are taken over in `onInterceptTouchEvent` and resolved to next or previous in
 * `onTouchEvent`. Each slide is an image with optional title and text in one of two styles, and a
 * tap passes its route to the `Open` callback.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeBannerSlider extends LinearLayout {
    private final ViewFlipper slides;
    private final LinearLayout dots;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Each tick moves one slide forward and re-arms itself, but ends without re-arming while
     * detached or hidden; `schedule` or the lifecycle hooks start it again.
     */
    private final Runnable advance = new Runnable() { public void run() {
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
        show(1); schedule();
    }};
    /**
     * Touch-down position, recorded in `onInterceptTouchEvent` and compared on move and release to
     * tell a swipe from a tap.
     */
    private float downX, downY;

    public NativeBannerSlider(Context context, JSONArray banners, NativeImages images, Open opener) {
        this(context, banners, images, opener, true);
    }

    public NativeBannerSlider(Context context, JSONArray banners, NativeImages images,
            Open opener, boolean carbonLayout) {
        super(context);
        setOrientation(VERTICAL);
        // The same flag also selects the caption-overlay slide style in `banner`.
        if (carbonLayout) {
            setBackground(background(Color.WHITE, 16));
            setClipToOutline(true);
        }
        slides = new ViewFlipper(context); addView(slides, new LayoutParams(-1, -2));
        dots = new LinearLayout(context); dots.setGravity(Gravity.CENTER);
        // Only the first four array positions are read, and non-object entries are skipped, so
        // there may be fewer than four slides. Each dot captures the slide's actual position, not
        // `i`.
        for (int i = 0; i < Math.min(banners.length(), 4); i++) {
            JSONObject row = banners.optJSONObject(i); if (row == null) continue;
            slides.addView(banner(context, row, images, opener, carbonLayout));
            int index = slides.getChildCount() - 1;
            TextView dot = new TextView(context); dot.setText("●"); dot.setGravity(Gravity.CENTER); dot.setTextSize(11);
            dot.setContentDescription("ব্যানার " + (index + 1) + " দেখুন");
            dots.addView(dot, new LayoutParams(dp(44), dp(40)));
            // Tapping a dot jumps straight to its slide and restarts the six-second countdown.
            dot.setOnClickListener(click -> { slides.setDisplayedChild(index); paint(); schedule(); });
        }
        // A single slide gets no dot row, matching `show` and `schedule`, which also do nothing
        // below two slides.
        if (slides.getChildCount() > 1) addView(dots);
        paint(); NativeTypography.apply(this);
    }

    private View banner(Context context, JSONObject row, NativeImages images, Open opener,
            boolean carbonLayout) {
        // Overlay style puts a translucent caption strip across the bottom of a 140dp image. The
        // other style lays a left-to-right fade over a 168dp image, with text in the top-start
        // corner.
        boolean overlay = carbonLayout;
        String title = row.optString("title");
        FrameLayout imageSlot = new FrameLayout(context);
        imageSlot.setBackground(background(Color.WHITE, 16));
        imageSlot.setClipToOutline(true);
        ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageSlot.addView(image, new FrameLayout.LayoutParams(-1, dp(overlay ? 140 : 168)));
        if (!row.optString("image").isEmpty()) images.loadBanner(row.optString("image"), image);
        LinearLayout copy = new LinearLayout(context); copy.setOrientation(VERTICAL);
        copy.setPadding(dp(overlay ? 12 : 18), dp(overlay ? 6 : 21), dp(8), dp(overlay ? 7 : 7));
        TextView titleView = new TextView(context); titleView.setText(title);
        titleView.setTextSize(overlay ? 15 : 19); titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(overlay ? Color.WHITE : 0xff06372a);
        titleView.setTypeface(NativeTypography.font(context, true));
        // An empty title adds no view; in overlay style an empty copy block is still added as a
        // bare strip.
        if (!title.isEmpty()) copy.addView(titleView);
        String body = row.optString("text");
        if (!body.isEmpty()) {
            TextView bodyView = new TextView(context); bodyView.setText(body);
            bodyView.setTextSize(overlay ? 12 : 14); bodyView.setMaxLines(overlay ? 1 : 3); bodyView.setEllipsize(TextUtils.TruncateAt.END);
            bodyView.setTextColor(overlay ? 0xffe2f6ec : 0xff212622); copy.addView(bodyView);
        }
        if (overlay) {
            copy.setBackgroundColor(0xc9064e3b);
            imageSlot.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        } else if (copy.getChildCount() > 0) {
            View accent = new View(context); accent.setBackground(background(0xff16831d, 2));
            LayoutParams rule = new LayoutParams(dp(28), dp(3)); rule.topMargin = dp(9);
            copy.addView(accent, rule);
            GradientDrawable colorGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xfff4fff7, 0xfff4fff7, 0xf5e8faef, 0xe5e8faef, 0x18e8faef, 0x00e8faef});
            View gradient = new View(context); gradient.setBackground(colorGradient);
            imageSlot.addView(gradient, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-1, -2, Gravity.START | Gravity.TOP);
            imageSlot.addView(copy, textParams);
            GradientDrawable frame = background(Color.TRANSPARENT, 16); frame.setStroke(dp(1), 0xdfffffff);
            imageSlot.setForeground(frame); imageSlot.setElevation(dp(2));
            // Keeps the text block at 60% of the slot width; for example, a 1000px slot gives
            // 600px. The equality check skips `setLayoutParams`, and so another layout pass, once
            // the width is already right.
            imageSlot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, obb) -> {
                int width = Math.round((r - l) * 0.60f); if (width > 0 && textParams.width != width) { textParams.width = width; copy.setLayoutParams(textParams); }
            });
        }
        // A banner without a route passes an empty string to the opener.
        imageSlot.setOnClickListener(click -> opener.route(row.optString("route")));
        return imageSlot;
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void paint() { for (int i = 0; i < dots.getChildCount(); i++) ((TextView) dots.getChildAt(i)).setTextColor(i == slides.getDisplayedChild() ? 0xff047857 : 0xffb5d1c4); }
    private void show(int direction) {
        if (slides.getChildCount() < 2) return;
        // The added child count keeps the index non-negative and the modulo wraps it: with 3
        // slides, going back from slide 0 gives (0 − 1 + 3) % 3 = 2.
        slides.setDisplayedChild((slides.getDisplayedChild() + direction + slides.getChildCount()) % slides.getChildCount());
        paint();
    }
    private void schedule() {
        timer.removeCallbacks(advance);
        AccessibilityManager accessibility =
                (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The pending tick is always removed first, so at most one is queued. A new one is posted
        // only with two or more slides, touch exploration off, and the view attached and visible.
        if (slides.getChildCount() > 1 && (accessibility == null || !accessibility.isTouchExplorationEnabled())
                && isAttachedToWindow() && getWindowVisibility() == VISIBLE) {
            timer.postDelayed(advance, 6000);
        }
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); schedule(); }
    @Override protected void onDetachedFromWindow() { timer.removeCallbacks(advance); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility); if (timer == null) return;
        if (visibility == VISIBLE) schedule(); else timer.removeCallbacks(advance);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Each touch-down pauses auto-advance until release or cancel.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); timer.removeCallbacks(advance); }
        // Claims the gesture once the finger moves more than 24dp sideways and over 1.5 times its
        // vertical travel (for example, 40dp across and 20dp down). The parent is told not to
        // intercept, and returning `true` sends the rest of the gesture to `onTouchEvent`.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > dp(24) && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.5f) {
            getParent().requestDisallowInterceptTouchEvent(true); return true;
        }
        // Release or cancel resumes the countdown when no swipe was claimed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) schedule();
        return super.onInterceptTouchEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // A release more than 24dp left of the down point shows the next slide, and more than 24dp
        // right shows the previous one. Shorter releases only restart the timer, and returning
        // `true` keeps the gesture here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) { if (Math.abs(event.getX() - downX) > dp(24)) { show(event.getX() < downX ? 1 : -1); } schedule(); }
        return true;
    }
    public interface Open { void route(String route); }
}
