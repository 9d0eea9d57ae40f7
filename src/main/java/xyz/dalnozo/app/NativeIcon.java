/*
 * Draws single-color stroked icons on a 24×24 design grid that is scaled to whatever bounds the
 * drawable is given. The constructor configures one rounded stroke paint, and draw picks a set of
 * lines, arcs, rectangles and paths by the integer kind. setAlpha and setColorFilter change that
 * same paint, so every later draw of the icon picks them up.
 */
package xyz.dalnozo.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class NativeIcon extends Drawable {
  /**
   * Chooses the switch branch in draw; only 0–7 and 9–15 have their own shapes, so 8, negatives
   * and anything else draw the default shape.
   */
  private final int kind;
  /**
   * Shared by every shape in every branch, so alpha and color filter apply to the whole icon at
   * once.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public NativeIcon(int kind, int color) {
    this.kind = kind;
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    // Width is in grid units and is scaled with the canvas, so 48×48 bounds give a stroke of about
    // 3.6 pixels.
    paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  @Override public void draw(Canvas canvas) {
    // The save/restore pair undoes the translate and scale, leaving the caller's canvas as it was.
    canvas.save();
    canvas.translate(getBounds().left, getBounds().top);
    // Bounds of 48×48 give a scale of 2, so grid point (12, 3) lands at (24, 6); non-square bounds
    // stretch the icon unevenly.
    canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
    switch (kind) {
      case 0:
        Path home = new Path();
        home.moveTo(3, 11); home.lineTo(12, 3); home.lineTo(21, 11);
        home.moveTo(5, 10); home.lineTo(5, 21); home.lineTo(10, 21); home.lineTo(10, 15); home.lineTo(14, 15); home.lineTo(14, 21); home.lineTo(19, 21); home.lineTo(19, 10);
        canvas.drawPath(home, paint); break;
      case 1:
        // x and y each take only 4 and 14, giving four 6×6 squares that fill the grid from 4 to
        // 20.
        for (int y = 4; y <= 14; y += 10) for (int x = 4; x <= 14; x += 10) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
        break;
      case 2:
        canvas.drawRoundRect(3, 6, 21, 20, 2, 2, paint); canvas.drawLine(4, 6, 17, 3, paint); canvas.drawRoundRect(15, 11, 22, 16, 1, 1, paint); canvas.drawPoint(18, 13.5f, paint); break;
      case 3:
        canvas.drawRoundRect(5, 4, 19, 22, 2, 2, paint); canvas.drawRoundRect(9, 2, 15, 6, 1, 1, paint); for (int y = 10; y <= 17; y += 4) canvas.drawLine(9, y, 16, y, paint); break;
      case 4:
        canvas.drawCircle(12, 7, 4, paint); canvas.drawRoundRect(4, 14, 20, 22, 5, 5, paint); break;
      case 5:
        canvas.drawRoundRect(3, 6, 21, 20, 3, 3, paint); canvas.drawLine(12, 6, 12, 2, paint); canvas.drawCircle(12, 2, 1, paint); canvas.drawCircle(8, 12, 1, paint); canvas.drawCircle(16, 12, 1, paint); canvas.drawLine(8, 16, 16, 16, paint); break;
      case 6:
        // Android measures angles clockwise from the right with y pointing down, so start 180 with
        // sweep 180 traces the upper half of the oval.
        canvas.drawRoundRect(3, 7, 21, 22, 2, 2, paint); canvas.drawArc(7, 1, 17, 14, 180, 180, false, paint); break;
      case 7: canvas.drawCircle(10, 10, 6, paint); canvas.drawLine(15, 15, 21, 21, paint); break;
      case 9:
        Path bell = new Path(); bell.moveTo(5, 17); bell.lineTo(7, 14); bell.lineTo(7, 9); bell.cubicTo(7, 2, 17, 2, 17, 9); bell.lineTo(17, 14); bell.lineTo(19, 17); bell.close();
        // Start 0 with sweep 180 traces the lower half of the 4×4 oval.
        canvas.drawPath(bell, paint); canvas.drawArc(10, 18, 14, 22, 0, 180, false, paint); canvas.drawLine(12, 2, 12, 4, paint); break;
      case 10: canvas.drawLine(19, 12, 5, 12, paint); canvas.drawLine(5, 12, 11, 6, paint); canvas.drawLine(5, 12, 11, 18, paint); break;
      case 11:
        // Two 145-degree arcs leave 35-degree gaps, which the corner lines below fill with hook
        // ends.
        canvas.drawArc(4, 4, 20, 20, 205, 145, false, paint); canvas.drawArc(4, 4, 20, 20, 25, 145, false, paint);
        canvas.drawLine(20, 4, 20, 10, paint); canvas.drawLine(20, 10, 14, 10, paint); canvas.drawLine(4, 20, 4, 14, paint); canvas.drawLine(4, 14, 10, 14, paint); break;
      case 12:
        canvas.drawRoundRect(5, 2, 19, 22, 2, 2, paint); canvas.drawCircle(12, 13, 3, paint); canvas.drawLine(8, 6, 16, 6, paint); canvas.drawLine(8, 9, 16, 9, paint); canvas.drawLine(10, 17, 9, 20, paint); canvas.drawLine(14, 17, 15, 20, paint); break;
      case 13:
        canvas.drawRoundRect(2, 5, 22, 20, 2, 2, paint); canvas.drawCircle(8, 11, 2, paint); canvas.drawArc(4, 13, 12, 19, 180, 180, false, paint); canvas.drawLine(14, 9, 19, 9, paint); canvas.drawLine(14, 13, 19, 13, paint); canvas.drawLine(14, 17, 19, 17, paint); break;
      case 14:
        canvas.drawRoundRect(5, 2, 19, 22, 2, 2, paint); canvas.drawLine(9, 6, 15, 6, paint); canvas.drawLine(8, 12, 16, 17, paint); canvas.drawLine(16, 12, 9, 18, paint); canvas.drawLine(12, 10, 14, 18, paint); break;
      case 15:
        canvas.drawArc(4, 3, 20, 19, 180, 180, false, paint); canvas.drawRoundRect(3, 10, 7, 19, 2, 2, paint); canvas.drawRoundRect(17, 10, 21, 19, 2, 2, paint); canvas.drawArc(12, 14, 20, 23, 0, 90, false, paint); canvas.drawLine(12, 22, 16, 22, paint); break;
      // Also reached by kind 8, which has no case of its own.
      default:
        canvas.drawRoundRect(5, 2, 19, 22, 2, 2, paint); canvas.drawCircle(12, 9, 4, paint); canvas.drawLine(8, 17, 16, 17, paint); break;
    }
    canvas.restore();
  }

  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
  /**
   * Reports translucent because the strokes leave most of the bounds undrawn.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
