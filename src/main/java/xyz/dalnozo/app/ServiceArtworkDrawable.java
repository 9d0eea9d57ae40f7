/*
 * Paints a service icon as vector artwork on a fixed 100 by 100 grid, choosing the picture from
 * the family name that ServiceIconCatalog.select returns. draw maps the bounds onto that grid and
 * hands off to one painter per family. All painters share a single Paint, set up for each shape by
 * the fill and stroke helpers, which also apply the stored alpha and color filter. Families with
 * no case in draw fall to generic, and several painters overlay a ServiceSymbolDrawable tinted by
 * mark.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class ServiceArtworkDrawable extends Drawable {
    /**
     * family picks the painter in draw; ink tints the symbol in screen and generic; fallback is
     * one symbol drawable reused by every mark call, with its bounds reset each time.
     */
    private final String family; private final int ink; private final ServiceSymbolDrawable fallback;
    private final Typeface labelFont; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * opacity is 0 to 255 as given to setAlpha, and filter stays null until setColorFilter is
     * called; both are read on every fill and mark.
     */
    private int opacity = 255; private ColorFilter filter;
    public ServiceArtworkDrawable(Context context, String name, String category) {
        family = ServiceIconCatalog.select(name, category).name; ink = ServiceIconCatalog.color(name, category);
        fallback = new ServiceSymbolDrawable(context, name, category);
        // labelFont is used only when word draws the "৳" label; all other text uses the default
        // bold typeface.
        labelFont = NativeTypography.font(context, true);
        // Caps and joins are set once here and no helper changes them, so every stroke has rounded
        // ends.
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    }
    /**
     * setColor resets the paint alpha, so the alpha is set after it: the color's own alpha times
     * opacity over 255, e.g. alpha 0x1d (29) at opacity 128 gives 29*128/255 = 14.
     */
    private void fill(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setAlpha(Color.alpha(color) * opacity / 255); paint.setColorFilter(filter); }
    /**
     * The style stays STROKE after this returns, which callers rely on when they draw canvas
     * primitives directly after calling stroke.
     */
    private void stroke(int color, float width) { fill(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); }
    private void box(Canvas c, float l, float t, float r, float b, float radius, int color) { fill(color); c.drawRoundRect(l,t,r,b,radius,radius,paint); }
    private void line(Canvas c, float x, float y, float x2, float y2, int color, float width) { stroke(color,width); c.drawLine(x,y,x2,y2,paint); }
    private void dot(Canvas c, float x, float y, float r, int color) { fill(color); c.drawCircle(x,y,r,paint); }
    /**
     * p holds x,y pairs, so it needs an even length of at least two; the shape is closed back to
     * the first point.
     */
    private void polygon(Canvas c, int color, float... p) { final Path path = new Path(); path.moveTo(p[0],p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i],p[i+1]); path.close(); fill(color); c.drawPath(path,paint); }
    /**
     * With CENTER alignment, x is the middle of the text and y is its baseline, not its centre.
     */
    private void word(Canvas c, String s, float x, float y, float size, int color) { fill(color); paint.setTypeface(s.equals("৳") ? labelFont : Typeface.DEFAULT_BOLD); paint.setTextSize(size); paint.setTextAlign(Paint.Align.CENTER); c.drawText(s,x,y,paint); }
    /**
     * Ten vertices alternate between the outer radius and 0.44 of it, starting straight up at -π/2
     * and stepping 36°; for r = 5 the tips sit 5 units out and the notches 2.2.
     */
    private void star(Canvas c, float x, float y, float r, int color) { final float[] p = new float[20]; for (int i = 0; i < 10; i++) { final double angle = -Math.PI/2 + i*Math.PI/5; final float radius = i%2 == 0 ? r : r*0.44f; p[i*2] = x+(float)Math.cos(angle)*radius; p[i*2+1] = y+(float)Math.sin(angle)*radius; } polygon(c,color,p); }
    @Override public void draw(Canvas c) {
        // The shorter side sets the scale, e.g. 200x100 bounds give 1. Empty bounds return before
        // save, so no restore is left unmatched.
        final Rect b = getBounds(); final float scale = Math.min(b.width(),b.height())/100f; if (scale <= 0f) return;
        // Centres the 100-unit square: 200x100 bounds at the origin have centre (100,50), so the
        // translation is (50,0).
        c.save(); c.translate(b.exactCenterX()-50f*scale,b.exactCenterY()-50f*scale); c.scale(scale,scale);
        switch (family) {
            case "identity": identity(c,0xffcb2731); break; case "birth-certificate": certificate(c,0xffb7e0f3,0xff6cb3d5); break;
            case "death-certificate": certificate(c,0xffd7dce4,0xff8091a6); break; case "passport": passport(c,0xffa71920); break;
            // Visa reuses the passport in blue and adds a gold disc with the symbol drawn over it
            // in dark blue.
            case "visa": passport(c,0xff246497); dot(c,74,70,13,0xfff6b84b); mark(c,0xff174769,61,57,87,83); break;
            case "driving": driving(c); break; case "police-clearance": case "police-report": police(c); break;
            case "courier": courier(c); break; case "land": land(c); break; case "tax": tax(c); break;
            case "mobile": case "banking": phone(c); break; case "electricity": bulb(c); break; case "water": drop(c); break;
            // Employment and bmet reuse the identity card in brown, with a rounded box and two
            // lines overlaid in the lower right.
            case "gas": flame(c); break; case "education": education(c); break; case "employment": case "bmet": identity(c,0xffb78345); box(c,58,66,86,83,4,0xff2e6279); line(c,66,65,78,65,0xff2e6279,3); line(c,62,74,82,74,0xffd8ebf2,2); break;
            case "software": case "website": case "internet": case "data": screen(c); break; case "notary": case "attestation": case "certificate": case "resume": certificate(c,0xfff3e9d4,0xffb79b69); break;
            default: generic(c); break;
        }
        // Undoes the translate and scale from the matching save, so the caller's canvas is
        // unchanged.
        c.restore();
    }
    /**
     * The first box is a translucent copy shifted 2 units down as a shadow. The arc loop draws
     * four nested arcs, each inset 2 units at the sides and top but 1 at the bottom.
     */
    private void identity(Canvas c, int red) { box(c,12,27,88,76,6,0x1d18292b); box(c,12,25,88,74,6,red); box(c,14,27,86,32,3,0x22ffffff); dot(c,22,34,5,0xfff5e6c9);dot(c,22,34,3.7f,0xff2b8a60);dot(c,23,34,2.7f,0xffdf4348); line(c,34,34,80,34,0xffffffff,2.4f); box(c,20,44,33,57,1.6f,0xffe4bd58); line(c,24,44,24,57,0xffb78c38,1); line(c,29,44,29,57,0xffb78c38,1); line(c,20,49,33,49,0xffb78c38,1); line(c,20,53,33,53,0xffb78c38,1); box(c,62,42,81,65,2,0xfff4ece3); dot(c,71.5f,49,4.3f,red); box(c,65,55,78,63,4,red); stroke(0xfff2b8b8,1.2f); for (int i=0;i<4;i++) c.drawArc(39+i*2,43+i*2,57-i*2,64-i,195,210,false,paint); line(c,19,67,33,67,0xffffffff,2); line(c,39,67,49,67,0xffffffff,2); line(c,54,67,68,67,0xffffffff,2); }
    private void certificate(Canvas c, int paper, int accent) { box(c,31,13,77,78,5,paper); box(c,64,13,80,23,5,accent); box(c,64,19,80,24,0,accent); line(c,40,29,61,29,accent,2); line(c,40,37,67,37,accent,2); line(c,40,45,65,45,accent,2); polygon(c,0xffe6b548,42,61,39,76,46,71,52,76,50,61); dot(c,46,59,7.2f,0xfff3ce69); dot(c,46,59,4.7f,0xffffe299); stroke(accent,1); c.drawRoundRect(57,61,73,70,1,1,paint); line(c,60,65,70,65,accent,1); box(c,21,77,70,85,3,accent); dot(c,70,80,4,accent); }
    /**
     * The first box is a translucent shadow offset 2 units right and down, and the stroked outline
     * shapes all share one stroke width.
     */
    private void passport(Canvas c, int red) { box(c,27,14,76,85,7,0x2416272b); box(c,25,12,75,83,7,red); box(c,25,17,30,78,1,0x26000000); stroke(0xfffffbf4,2.5f); c.drawCircle(50,44,16,paint); c.drawOval(42,28,58,60,paint); c.drawLine(34,44,66,44,paint); c.drawArc(35,34,65,49,0,180,false,paint); c.drawArc(35,39,65,54,180,180,false,paint); line(c,38,70,62,70,0xfffffbf4,2.8f); }
    private void driving(Canvas c) { box(c,11,31,89,79,6,0x181b4030); box(c,11,28,89,76,6,0xff26684b); line(c,20,37,61,37,0xffe2f0d5,2.8f); dot(c,75,37,7,0xff43845c); word(c,"DL",75,40,8,0xfff0f6db); stroke(0xffe2f0d5,2); c.drawRoundRect(20,47,39,65,2,2,paint); c.drawCircle(29.5f,56,6,paint); c.drawLine(24,55,35,55,paint); c.drawLine(29.5f,56,29.5f,62,paint); line(c,46,48,63,48,0xffe2f0d5,2.4f); line(c,46,55,76,55,0xffe2f0d5,2.4f); line(c,46,62,71,62,0xffe2f0d5,2.4f); line(c,20,70,78,70,0xff8cb698,2); }
    private void police(Canvas c) {
        final Path shield = new Path(); shield.moveTo(50,10); shield.lineTo(64,18); shield.lineTo(77,14); shield.lineTo(87,26); shield.cubicTo(75,41,85,50,81,65); shield.cubicTo(77,78,63,83,50,92); shield.cubicTo(37,83,23,78,19,65); shield.cubicTo(15,50,25,41,13,26); shield.lineTo(23,14); shield.lineTo(36,18); shield.close();
        // The inner shield is the same path scaled to 80% by 83% about (50,50); translating there
        // first keeps it centred. The save and restore keep that scale off the stars drawn after
        // it.
        fill(0xff233753); c.drawPath(shield,paint); c.save(); c.translate(50,50); c.scale(.80f,.83f); c.translate(-50,-50); fill(0xffd6af53); c.drawPath(shield,paint); c.restore();
        star(c,50,28,5,0xff273950); star(c,50,77,4,0xff273950); line(c,50,39,50,68,0xff273950,2.5f); line(c,35,44,65,44,0xff273950,2); line(c,41,68,59,68,0xff273950,2.5f);
        // Draws two hanging pans at x = 36 and 64, each with two lines out to ±8 and a filled
        // quadratic bowl.
        for (final int x : new int[]{36,64}) { line(c,x,44,x-8,59,0xff273950,1.7f); line(c,x,44,x+8,59,0xff273950,1.7f); final Path bowl = new Path(); bowl.moveTo(x-9,59); bowl.quadTo(x,68,x+9,59); bowl.close(); fill(0xff273950); c.drawPath(bowl,paint); }
    }
    private void courier(Canvas c) { box(c,11,43,61,72,3,0xfff29226); polygon(c,0xfff29226,61,46,76,46,88,59,88,72,61,72); polygon(c,0xffffffff,66,50,73,50,81,60,66,60); box(c,15,24,35,39,1,0xfffa972b); box(c,39,28,59,42,1,0xffe57a18); polygon(c,0xffffffff,9,45,34,45,34,39,49,52,34,64,34,58,9,58); for (final int x : new int[]{30,74}) { dot(c,x,73,8,0xffe8841e); dot(c,x,73,5.5f,0xfffffcf2); dot(c,x,73,3.5f,0xffe8841e); } line(c,61,67,85,67,0xffe27812,2); }
    private void land(Canvas c) { polygon(c,0xff73aa77,14,26,37,17,37,74,14,83); polygon(c,0xffa5ce94,37,17,62,27,62,83,37,74); polygon(c,0xff4f9464,62,27,86,17,86,74,62,83); line(c,37,22,37,70,0xffe2efd6,1.5f); line(c,62,31,62,77,0xffe2efd6,1.5f); final Path pin=new Path(); pin.moveTo(50,66); pin.cubicTo(44,56,37,49,37,40); pin.cubicTo(37,23,63,23,63,40); pin.cubicTo(63,49,56,57,50,66); fill(0xffe56745); c.drawPath(pin,paint); dot(c,50,40,5,0xffffffff); }
    private void tax(Canvas c) { box(c,25,14,72,85,5,0xff8661b1); polygon(c,0xffc3ace0,58,14,72,28,58,28); word(c,"TIN",47,48,15,0xffffffff); line(c,34,57,63,57,0xffded1ee,2); line(c,34,64,58,64,0xffded1ee,2); dot(c,72,73,14,0xfff2c35d); word(c,"%",72,78,15,0xff9a662e); }
    /**
     * Only the banking family adds the gold badge with the "৳" label; mobile draws the phone
     * alone.
     */
    private void phone(Canvas c) { box(c,31,12,69,87,6,0xff397f72); box(c,36,22,64,73,2,0xffe1f1e5); line(c,43,17,57,17,0xffaacdbd,2); dot(c,50,80,2.5f,0xffb9d7c7); dot(c,50,47,12,0xff6baa82); word(c,"+",50,53,22,0xffffffff); if (family.equals("banking")) { dot(c,70,64,13,0xfff1c767); word(c,"৳",70,69,15,0xffad7d39); } }
    private void bulb(Canvas c) { dot(c,50,39,23,0xfff3ce69); final Path base=new Path(); base.moveTo(31,52); base.lineTo(38,68); base.lineTo(62,68); base.lineTo(69,52); base.close(); fill(0xfff3ce69); c.drawPath(base,paint); line(c,43,42,50,54,0xff9a8d4b,2); line(c,57,42,50,54,0xff9a8d4b,2); line(c,50,54,50,69,0xff9a8d4b,2); box(c,38,68,62,80,3,0xff64847a); line(c,40,73,60,73,0xffb8cdbf,2); dot(c,50,83,5,0xff64847a); }
    /**
     * The highlight arc starts at 70° and sweeps 105° over the lower left of the drop.
     */
    private void drop(Canvas c) { final Path d=new Path(); d.moveTo(50,12); d.cubicTo(43,29,24,45,24,62); d.cubicTo(24,93,76,93,76,62); d.cubicTo(76,45,57,29,50,12); fill(0xff42a9c9); c.drawPath(d,paint); stroke(0xffddf5f7,4); c.drawArc(35,45,62,77,70,105,false,paint); }
    /**
     * The path is reset and reused for the smaller inner flame, which is filled after the outer
     * one so that it sits on top.
     */
    private void flame(Canvas c) { final Path f=new Path(); f.moveTo(51,10); f.cubicTo(62,29,76,32,77,55); f.cubicTo(80,92,22,92,23,58); f.cubicTo(23,44,35,35,35,26); f.lineTo(43,42); f.cubicTo(53,33,54,23,51,10); fill(0xffe77835); c.drawPath(f,paint); f.reset(); f.moveTo(50,43); f.cubicTo(66,64,65,80,50,82); f.cubicTo(34,80,35,65,50,43); fill(0xffffd16b); c.drawPath(f,paint); }
    private void education(Canvas c) { box(c,28,45,72,69,4,0xff385476); polygon(c,0xff233a58,12,37,50,18,88,37,50,56); line(c,80,40,80,66,0xffe6b84d,2.5f); dot(c,80,67,3.5f,0xffe6b84d); polygon(c,0xffe6b84d,77,68,83,68,85,78,75,78); line(c,35,64,65,64,0xff7891ae,2); }
    private void screen(Canvas c) { box(c,15,18,85,70,5,0xff436d91); box(c,20,27,80,64,2,0xffe3f0f7); dot(c,24,23,1.5f,0xffeb9b78); dot(c,30,23,1.5f,0xfff2cf76); dot(c,36,23,1.5f,0xff96c6a3); box(c,44,70,56,81,1,0xff728b9d); line(c,34,83,66,83,0xff728b9d,4); mark(c,ink,28,30,72,61); }
    /**
     * The bounds are grid units because the canvas is already scaled. SRC_IN gives the symbol a
     * single color while keeping its alpha, and a new filter is built on each call.
     */
    private void mark(Canvas c, int color, int l, int t, int r, int b) { fallback.setBounds(l,t,r,b); fallback.setAlpha(opacity); fallback.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN)); fallback.draw(c); }
    // Background tint: one part ink mixed with four parts white.
    private void generic(Canvas c) { final int pale = Color.rgb((Color.red(ink)+255*4)/5,(Color.green(ink)+255*4)/5,(Color.blue(ink)+255*4)/5); box(c,18,17,82,82,12,pale); mark(c,ink,22,21,78,77); dot(c,77,76,9,0xfff0c768); dot(c,77,76,4.5f,0xffffe8a7); }
    /**
     * Alpha and filter are only stored here and take effect on the next draw. Opacity is always
     * reported as TRANSLUCENT because the shapes leave transparent areas.
     */
    @Override public void setAlpha(int a) { opacity = a; invalidateSelf(); } @Override public void setColorFilter(ColorFilter f) { filter = f; invalidateSelf(); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size equals the grid, so at its natural size draw uses a scale of 1.
     */
    @Override public int getIntrinsicWidth() { return 100; } @Override public int getIntrinsicHeight() { return 100; }
}
