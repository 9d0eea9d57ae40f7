/*
 * Draws one icon glyph, picked by ServiceIconCatalog or given as a raw code point, centred in its
 * bounds in a fixed green. Both typefaces are loaded once from app assets and shared by every
 * instance. The symbol's brand flag picks which typeface the paint uses.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class ServiceSymbolDrawable extends Drawable {
  private static Typeface solid;
  private static Typeface brands;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final String glyph;

  private ServiceSymbolDrawable(Context context, ServiceIconCatalog.Symbol symbol) {
    // The class lock makes concurrent first constructions load each typeface only once. Both
    // typefaces load on the first construction, whichever font this symbol needs.
    synchronized (ServiceSymbolDrawable.class) {
      if (solid == null) {
        solid = Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");
      }
      if (brands == null) {
        brands = Typeface.createFromAsset(context.getAssets(), "fonts/fa-brands-400.ttf");
      }
    }
    paint.setTypeface(symbol.brand ? brands : solid);
    paint.setColor(0xFF076B50);
    paint.setTextAlign(Paint.Align.CENTER);
    // toChars yields a surrogate pair for code points above 0xFFFF.
    glyph = new String(Character.toChars(symbol.code));
  }

  public ServiceSymbolDrawable(Context context, String rawTitle, String rawCategory) {
    this(context, ServiceIconCatalog.select(rawTitle, rawCategory));
  }

  public ServiceSymbolDrawable(Context context, int glyphCode) {
    this(context, new ServiceIconCatalog.Symbol("action", glyphCode, false));
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    paint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.72f);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // Ascent is negative and descent positive, so subtracting their half-sum moves the baseline
    // down until the glyph's middle sits on the vertical centre. Text size is 72% of the shorter
    // side, for example 72 for 100x100 bounds.
    float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
    canvas.drawText(glyph, bounds.exactCenterX(), baseline, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
