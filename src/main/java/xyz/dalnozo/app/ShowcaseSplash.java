/*
 * A splash view with a wave background, artwork scaled to fit, and an indeterminate spinner placed
 * on a fixed point of the artwork. Every onMeasure pass recomputes the children's sizes and
 * positions, overwriting the placeholder layout params set in the constructor.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

final class ShowcaseSplash extends FrameLayout {
  /**
   * The artwork's design size in dp. MOUNTAIN_Y is the spinner's vertical position in that same
   * frame.
   */
  private static final float SOURCE_WIDTH = 328f;
  private static final float SOURCE_HEIGHT = 410f;
  private static final float MOUNTAIN_Y = 350f;

  private final ImageView artwork;
  private final ProgressBar loading;

  ShowcaseSplash(Context context) {
    super(context);
    setBackgroundResource(R.drawable.splash_waves);

    artwork = new ImageView(context);
    artwork.setImageResource(R.drawable.splash_content);
    artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
    artwork.setContentDescription(
        "নমুনা সেবাকেন্দ্র। ডিজিটাল সেবা ও ই-কমার্স প্ল্যাটফর্ম। এক অ্যাপসে সকল সেবা। "
            + "অপেক্ষা করুন, অ্যাপ লোড হচ্ছে।");
    addView(artwork, new LayoutParams(-1, -1, Gravity.CENTER));

    loading = new ProgressBar(context);
    loading.setIndeterminate(true);
    loading.setIndeterminateTintList(ColorStateList.valueOf(0xFFA4FF36));
    loading.setContentDescription("অ্যাপ লোড হচ্ছে");
    // Placeholder size only. The loading params set no gravity, so the margins from onMeasure
    // place the spinner from the top-left.
    addView(loading, new LayoutParams(1, 1));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    float density = getResources().getDisplayMetrics().density;
    float scale =
        Math.min(
            (width - 32f * density) / (SOURCE_WIDTH * density),
            (height - 24f * density) / (SOURCE_HEIGHT * density));
    // Fits the artwork inside 16dp side gaps and 12dp top and bottom gaps. It never scales above
    // the design size and never below 0.1.
    scale = Math.max(0.1f, Math.min(1f, scale));

    int artworkWidth = Math.round(SOURCE_WIDTH * density * scale);
    int artworkHeight = Math.round(SOURCE_HEIGHT * density * scale);
    int spinnerSize = Math.round(28f * density * scale);

    LayoutParams artworkParams = (LayoutParams) artwork.getLayoutParams();
    artworkParams.width = artworkWidth;
    artworkParams.height = artworkHeight;
    artworkParams.gravity = Gravity.CENTER;

    LayoutParams loadingParams = (LayoutParams) loading.getLayoutParams();
    loadingParams.width = spinnerSize;
    loadingParams.height = spinnerSize;
    loadingParams.leftMargin = (width - spinnerSize) / 2;
    // Example, density 2 on a 720x1280 view: scale = min(656/656, 1232/820) = 1, so the artwork is
    // 656x820 and the spinner 56. leftMargin is 332 and topMargin is 230 + 700 - 28 = 902,
    // centring the spinner at y 930.
    loadingParams.topMargin =
        (height - artworkHeight) / 2
            + Math.round(artworkHeight * MOUNTAIN_Y / SOURCE_HEIGHT)
            - spinnerSize / 2;

    // This call must come after the params are edited, because it measures the children from them.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
