/*
 * Loads remote images into ImageViews on a two-thread pool and keeps the decoded bitmaps in an LRU
 * cache bounded by their byte size. Each load snapshots the revision counter; beginScreen and
 * clear raise it, so queued or running work started earlier drops its result. The view's tag holds
 * the cache key of its latest request, and the result is applied on the main thread only while
 * that tag still matches, so a reused view never shows an older request's picture. Every URL and
 * each redirect target must pass publicImage before it is fetched.
 */
package xyz.dalnozo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeImages {
  private final AtomicLong revision = new AtomicLong();
  private final ExecutorService work = Executors.newFixedThreadPool(2);
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Records when each key was stored; a cache hit older than five minutes is fetched again.
   */
  private final ConcurrentHashMap<String, Long> savedAt = new ConcurrentHashMap<>();
  /**
   * The limit is 12 << 20 = 12,582,912 bytes of pixel data; a 1000×750 ARGB_8888 bitmap takes
   * 3,000,000, so about four fit.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  public void load(String source, ImageView target) { load(source, target, 0, 0); }

  public void loadBanner(String source, ImageView target) {
    // Banner size is the screen width and the layout height, so the view needs layout params with
    // a fixed pixel height; both numbers feed the cache key and the sizing math.
    int width = target.getResources().getDisplayMetrics().widthPixels;
    int height = target.getLayoutParams().height;
    load(source, target, width, height);
  }

  private void load(String source, ImageView target, int bannerWidth, int bannerHeight) {
    long epoch = revision.get();
    // A path such as "/a.png" is prefixed with the app origin, HTTPS and own-origin URLs are kept,
    // and anything else is joined to the origin with a slash.
    final String url = source.startsWith("/")
        ? "https://app.example" + source
        : source.startsWith("https://") || NativeApi.isOwnOrigin(source)
            ? source
            : "https://app.example/" + source;
    // A rejected source also drops what a reused view held, so neither its earlier picture nor
    // that picture's pending load stays on it.
    if (!publicImage(url)) { if (target.getTag() != null) target.setImageDrawable(null); target.setTag(null); return; }
    // Banner loads of one URL at different sizes are cached apart from each other and from the
    // plain load.
    final String key = bannerWidth > 0 ? url + "|banner:" + bannerWidth + "x" + bannerHeight : url;
    // The tag is set before the cache check so that any earlier pending load for this view no
    // longer matches.
    target.setTag(key);
    Bitmap saved = cache.get(key);
    if (saved != null && SystemClock.elapsedRealtime() - savedAt.getOrDefault(key, 0L) < 300000) {
      target.setImageBitmap(saved);
      return;
    }
    work.execute(() -> {
      HttpURLConnection connection = null;
      try {
        // Skips network work for requests queued before a later beginScreen or clear.
        if (epoch != revision.get()) return;
        // Follow at most five redirects, each to a public HTTPS image.
        String current = url;
        // Breaks with the connection still open on 200; after five redirects the connection is
        // null and the check below gives up.
        for (int redirect = 0; redirect < 5; redirect++) {
          if (!publicImage(current)) return;
          connection = (HttpURLConnection) new URL(current).openConnection();
          connection.setRequestProperty("Cache-Control", "no-cache");
          connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg,image/*;q=0.8");
          connection.setRequestProperty("User-Agent", "ExampleNative/3.19.50 Android");
          connection.setUseCaches(false);
          connection.setConnectTimeout(8000);
          connection.setReadTimeout(10000);
          // Redirects are followed by hand so each hop is checked by publicImage.
          connection.setInstanceFollowRedirects(false);
          int redirectCode = connection.getResponseCode();
          if (redirectCode == 200) break;
          if (redirectCode != HttpURLConnection.HTTP_MOVED_PERM && redirectCode != HttpURLConnection.HTTP_MOVED_TEMP
              && redirectCode != HttpURLConnection.HTTP_SEE_OTHER && redirectCode != 307 && redirectCode != 308) return;
          String location = connection.getHeaderField("Location");
          if (location == null) return;
          // Resolves a relative Location against the current URL.
          String next = new URL(new URL(current), location).toString();
          if (!publicImage(next)) return;
          connection.disconnect();
          connection = null;
          current = next;
        }
        if (connection == null || connection.getResponseCode() != 200) return;
        byte[] image;
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = in.read(buffer)) != -1) {
            // Stops once the body would exceed 10 MiB (10,485,760 bytes).
            if (out.size() + read > 10 << 20) return;
            out.write(buffer, 0, read);
          }
          image = out.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels; unreadable data leaves
        // width or height at or below zero.
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20000 || bounds.outHeight > 20000) return;
        // Subsampling is a power of two, so decode directly close to the measured banner pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        if (bannerWidth > 0) {
          // Takes the larger ratio so the decoded image covers the banner: for a 4000×2000 image
          // in a 1080×400 banner the ratio is 0.27, the target long side is 1080, and the loop
          // stops at sample 2, giving 2000×1000.
          double needScale = Math.max(bannerWidth / (double) bounds.outWidth, bannerHeight / (double) bounds.outHeight);
          int directLongSide = Math.min(3840, Math.max(1000, (int) Math.ceil(longSide * needScale)));
          while (longSide / (options.inSampleSize * 2) >= directLongSide
              || longSide / options.inSampleSize > 3840
              || (bounds.outWidth / options.inSampleSize) * (long) (bounds.outHeight / options.inSampleSize) > 5500000L) {
            options.inSampleSize *= 2;
          }
        } else while (longSide / options.inSampleSize > 1000) options.inSampleSize *= 2;
        Bitmap result = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        // A result from an outdated revision is neither cached nor shown.
        if (result == null || epoch != revision.get()) return;
        cache.put(key, result);
        savedAt.put(key, SystemClock.elapsedRealtime());
        // Checks again on the main thread, because the revision or the view's tag may change while
        // the post waits.
        main.post(() -> { if (epoch == revision.get() && key.equals(target.getTag())) target.setImageBitmap(result); });
      } catch (Exception ignored) { } finally { if (connection != null) connection.disconnect(); }
    });
  }

  /**
   * Own-origin URLs pass as they are; any other URL needs HTTPS, a host, no user info, the default
   * or 443 port, and a host that is not localhost, a private or link-local IPv4 prefix, or
   * anything containing a colon.
   */
  private boolean publicImage(String url) {
    if (NativeApi.isOwnOrigin(url)) return true;
    try {
      URI u = new URI(url);
      String h = u.getHost();
      return "https".equals(u.getScheme()) && h != null && u.getRawUserInfo() == null
          && (u.getPort() == -1 || u.getPort() == 443)
          && !"localhost".equalsIgnoreCase(h)
          && !h.matches("127\\..*|10\\..*|192\\.168\\..*|169\\.254\\..*|172\\.(?:1[6-9]|2[0-9]|3[01])\\..*")
          && !h.contains(":");
    } catch (Exception e) { return false; }
  }

  /**
   * Invalidates pending loads but keeps cached bitmaps for reuse.
   */
  public void beginScreen() { revision.incrementAndGet(); }

  public void clear() { revision.incrementAndGet(); cache.evictAll(); savedAt.clear(); }

  public void close() {
    // shutdown refuses new tasks while letting already submitted ones finish.
    work.shutdown();
    cache.evictAll();
    savedAt.clear();
  }
}
