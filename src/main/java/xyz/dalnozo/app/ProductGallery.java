/*
 * Shows a product's pictures one at a time in a fixed-height frame with an "n/total" counter in
 * the corner. URLs come from the product's "images" array, falling back to "image_url", and a
 * GestureDetector turns horizontal flings into steps through them. Every change goes through show,
 * which loads through NativeImages or draws a symbol when the URL names no image.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A product's pictures, 240 dp high, one at a time; a sideways swipe shows the next or previous one. */
final class ProductGallery extends FrameLayout {
    private final NativeImages images;
    private final ImageView picture;
    private final TextView counter;
    private final List<String> urls = new ArrayList<>();
    private int index;

    ProductGallery(Context context, NativeImages images, JSONObject product) {
        super(context);
        this.images = images;
        // -1 is MATCH_PARENT; 240 dp becomes pixels, so on a density of 2 the gallery is 480 px
        // high.
        setLayoutParams(new LinearLayout.LayoutParams(-1, Math.round(240 * getResources().getDisplayMetrics().density)));
        JSONArray list = product.optJSONArray("images");
        if (list != null) for (int i = 0; i < list.length(); i++) urls.add(list.optString(i));
        // The fallback keeps the list from ever being empty, even when image_url is missing and
        // gives "".
        if (urls.isEmpty()) urls.add(product.optString("image_url"));
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setContentDescription(product.optString("name"));
        addView(picture, new LayoutParams(-1, -1));
        counter = new TextView(context);
        counter.setTextColor(0xff577067);
        // With one picture the counter is hidden.
        counter.setVisibility(urls.size() > 1 ? VISIBLE : GONE);
        addView(counter, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        GestureDetector swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector see the rest of the gesture and report
            // flings.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // A mostly vertical fling is left to others; a leftward fling (negative velocityX)
                // steps forward, a rightward one back.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                show(index + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        setOnTouchListener((view, event) -> swipe.onTouchEvent(event));
        show(0);
    }

    private void show(int next) {
        // Out-of-range steps are ignored, so the gallery does not wrap around.
        if (next < 0 || next >= urls.size()) return;
        index = next;
        counter.setText((index + 1) + "/" + urls.size());
        String url = urls.get(index);
        // These placeholder file names count as having no image.
        if (url.isEmpty() || url.endsWith("image-unavailable.svg") || url.endsWith("software-placeholder.svg")) {
            picture.setTag(null);
            picture.setImageDrawable(new ServiceSymbolDrawable(getContext(), 0xF03E));
            picture.setColorFilter(0xFFBBCAC3);
        } else {
            // The same ImageView is reused, so the tint set for the symbol must be cleared before
            // a photo loads.
            picture.clearColorFilter();
            images.load(url, picture);
        }
    }
}
