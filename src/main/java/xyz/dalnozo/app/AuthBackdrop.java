/*
 * Paints a backdrop sized to its bounds: a diagonal three-color gradient, a translucent wave
 * filling the top, and another filling the bottom. Light mode also adds two thin arcs and two dot
 * grids. One shared Paint draws everything, and a layer alpha fades the whole picture at once.
 */
package xyz.dalnozo.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws the authentication screen background without external assets. */
public final class AuthBackdrop extends Drawable {
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    public AuthBackdrop(boolean dark) {
        this.dark = dark;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width(), height = bounds.height();
        if (width <= 0 || height <= 0 || alpha == 0) return;

        // Below full alpha, drawing goes into an offscreen layer that is blended once, so
        // overlapping shapes fade together instead of showing through each other.
        int saved = alpha == 255 ? canvas.save()
                : canvas.saveLayerAlpha(bounds.left, bounds.top,
                        bounds.right, bounds.bottom, alpha);
        // Moves the origin to the bounds' corner, so every later coordinate is a fraction of width
        // and height.
        canvas.translate(bounds.left, bounds.top);

        // The paint's alpha scales the shader, so an opaque color is set first. Otherwise the
        // translucent color left over from the previous draw would fade the gradient.
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(0, 0, width, height,
                dark ? new int[]{0xff087757, 0xff004a3b, 0xff07624d}
                        : new int[]{0xffd7f1e7, 0xfffafdfb, 0xffe6f5ef},
                null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        Path path = new Path();
        // The path starts and ends beyond the side edges and closes above the top. It fills
        // everything above a curve that runs from 38% height on the left to 8% on the right.
        path.moveTo(-width * .12F, height * .38F);
        path.cubicTo(width * .30F, height * .32F, width * .40F, -height * .10F,
                width * 1.1F, height * .08F);
        path.lineTo(width * 1.1F, -height);
        path.lineTo(-width * .12F, -height);
        path.close();
        paint.setColor(dark ? 0x2200d499 : 0x55ffffff);
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(-width * .10F, height * .80F);
        path.cubicTo(width * .30F, height * .95F, width * .65F, height * .50F,
                width * 1.1F, height * .67F);
        path.lineTo(width * 1.1F, height * 1.2F);
        path.lineTo(-width * .10F, height * 1.2F);
        path.close();
        paint.setColor(dark ? 0x22003229 : 0x447acab0);
        canvas.drawPath(path, paint);

        if (!dark) {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke scales with width but never drops below 1px; at 1080px wide it is 2.7px.
            paint.setStrokeWidth(Math.max(1F, width * .0025F));
            paint.setColor(0x88d8af57);
            canvas.drawArc(new RectF(-width * .45F, -height * .48F,
                    width * 1.25F, height * .38F), 0, 130, false, paint);
            canvas.drawArc(new RectF(-width * .30F, height * .58F,
                    width * 1.40F, height * 1.30F), 55, 120, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x77ffffff);
            // There are 8 rows by 7 columns: x runs from 2% to 12.8% of width, and y from 1.2% to
            // 9.6% of height. Each dot is mirrored to the right edge and moved down by 62% of the
            // height.
            for (int row = 0; row < 8; row++) {
                for (int column = 0; column < 7; column++) {
                    float x = width * (.02F + column * .018F);
                    float y = height * (.012F + row * .012F);
                    canvas.drawCircle(x, y, Math.max(1F, width * .002F), paint);
                    canvas.drawCircle(width - x, height * .62F + y,
                            Math.max(1F, width * .002F), paint);
                }
            }
        }
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public int getAlpha() { return alpha; }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setColorFilter(ColorFilter color) { paint.setColorFilter(color); }
}
