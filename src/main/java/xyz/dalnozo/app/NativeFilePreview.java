/*
 * Replaces the target's content with a file's name, MIME type and size, then decodes a small
 * preview on a new thread. Images are downsampled; PDFs have their first page rendered. The bitmap
 * is posted back to the main thread and added only if the target still shows the same file and is
 * attached.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows a selected file's summary and adds a preview rendered off the UI thread. */
public final class NativeFilePreview {
    public static void show(Context context, LinearLayout target, NativeApi.Upload file) {
        // The absolute path is tagged on the target so a late result can be dropped once the
        // target has been given another file.
        String tag = file.file.getAbsolutePath(); target.setTag(tag); target.removeAllViews();
        // Size rounds up to whole KB with a minimum of 1: 1500 bytes shows 2 KB and an empty file
        // shows 1 KB.
        TextView summary = new TextView(context); summary.setText(file.name + "\n" + file.mime + " • " + Math.max(1, (file.file.length()+1023)/1024) + " KB");
        summary.setTextSize(13); summary.setTextColor(0xff123e30); summary.setPadding(0,0,0,Math.round(12*context.getResources().getDisplayMetrics().density)); target.addView(summary);
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (file.mime.startsWith("image/")) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(tag,bounds);
                    // Only the dimensions are read first; unreadable sizes or any side above 20000
                    // pixels end the thread with no preview.
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 20_000 || bounds.outHeight > 20_000) return;
                    // The sample size doubles until the longest side is at most 600; for example,
                    // 4000px stops at 8, giving 500px.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; int maxDimension = Math.max(bounds.outWidth, bounds.outHeight);
                    while (maxDimension / options.inSampleSize > 600) options.inSampleSize *= 2; bitmap = BitmapFactory.decodeFile(tag, options);
                } else if (file.mime.equals("application/pdf")) {
                    try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file.file, ParcelFileDescriptor.MODE_READ_ONLY);
                         PdfRenderer renderer = new PdfRenderer(descriptor)) {
                        if (renderer.getPageCount() > 0) try (PdfRenderer.Page page = renderer.openPage(0)) {
                            // The page is drawn 500px wide, with height kept in proportion and
                            // capped at 750: a 612×792 page gives 647. The `max(1, …)` calls keep
                            // a zero size from dividing by zero or producing an empty bitmap.
                            int width = 500, height = Math.min(750, Math.max(1, (int) (page.getHeight() * (float) width / Math.max(1, page.getWidth()))));
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.WHITE);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    } catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }
            // Any failure or unsupported type above leaves `bitmap` null, so only the text summary
            // remains.
            if (bitmap == null) return; Bitmap finalBitmap = bitmap; Context appContext = context;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Skips stale results: another file has since been shown, or the target has left
                // the window.
                if (!tag.equals(target.getTag()) || !target.isAttachedToWindow()) return;
                ImageView imageView = new ImageView(appContext); imageView.setImageBitmap(finalBitmap); imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true); imageView.setMaxHeight(Math.round(200*appContext.getResources().getDisplayMetrics().density));
                imageView.setContentDescription("বাছাই করা ফাইলের প্রিভিউ: " + file.name);
                target.addView(imageView,new LinearLayout.LayoutParams(-1,-2)); NativeTypography.apply(target);
            });
        }).start(); NativeTypography.apply(target);
    }
}
