package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Reads capture this value when they start. A different value when the reply arrives means the
   * reply belongs to an earlier screen.
   */
  private volatile int generation;
  private NativeApi api;
  private final NativeImages images;
  private final HomeAppControls homeAppControls;
  private LinearLayout body;
  private LinearLayout productActions;
  private ProgressBar progress;
  private JSONObject user;
  private int pendingWrites;
  private boolean catalog;
  private boolean chatEnabled;
  private boolean digitalEnabled;
  private boolean rechargeEnabled;
  private boolean notificationsEnabled;
  private boolean bankingEnabled;
  private boolean mobileFinanceEnabled;
  private boolean dataFinanceEnabled;
  private boolean homeSoftwareEnabled;
  private boolean serverPushReady;
  private int softwareReadScreen;
  private int commerceReadScreen;
  private String homeSoftwareSnapshot;
  private String homeCommerceSnapshot;
  private HomeSectionLayout visibleHomeSections;
  private LinearLayout homeCommerceProducts;
  private String query;

  /**
   * Adds two texts on one row. If they no longer fit side by side, the second moves below the
   * first. With separate set, a weighted spacer pushes the second text to the trailing edge.
   */
  private void addCardPair(LinearLayout info, TextView first, TextView second, boolean separate) {
    LinearLayout pair = row();
    pair.addView(first, new LinearLayout.LayoutParams(-2, -2));
    if (separate) pair.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
    LinearLayout.LayoutParams trailing = new LinearLayout.LayoutParams(-2, -2);
    trailing.setMarginStart(dp(4));
    pair.addView(second, trailing);
    // Stack the two texts when they no longer fit side by side.
    pair.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // The width needed on one line is both text widths, rounded up, plus the second view's side
      // padding and the 4dp margin. For example, widths of 100.2 and 50.5 with 8px padding on each
      // side give 151 + 16 + dp(4).
      int needed = (int) Math.ceil(first.getPaint().measureText(first.getText().toString())
        + second.getPaint().measureText(second.getText().toString())) + second.getPaddingLeft()
        + second.getPaddingRight() + dp(4);
      int orientation = right - left >= needed ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
      // Orientation and params change only when the result differs. Setting them on every pass
      // would request another layout from inside this layout listener each time.
      if (pair.getOrientation() != orientation) {
        pair.setOrientation(orientation);
        pair.setGravity(orientation == LinearLayout.VERTICAL ? Gravity.START : Gravity.CENTER_VERTICAL);
        // When stacked, the margin is dropped so the second text lines up with the first at the
        // start edge.
        trailing.setMarginStart(orientation != LinearLayout.VERTICAL ? dp(4) : 0);
        second.setLayoutParams(trailing);
      }
    });
    info.addView(pair, new LinearLayout.LayoutParams(-1, -2));
  }

  private LinearLayout commerceCard() {
    LinearLayout card = column();
    card.setPadding(dp(6), dp(6), dp(6), dp(6));
    GradientDrawable background = background(Color.WHITE, 12);
    background.setStroke(dp(1), 0xffd5e4df);
    card.setBackground(background);
    return card;
  }

  private FrameLayout productArtworkFrame() {
    FrameLayout frame = new FrameLayout(this);
    frame.setBackground(background(0xfff5f8f7, 9));
    frame.setClipToOutline(true);
    return frame;
  }

  private void addCommerceCardTitle(LinearLayout card, String value) {
    TextView title = text(value, 12, 0xff183732, true);
    title.setMaxLines(2);
    title.setIncludeFontPadding(false);
    title.setLineSpacing(dp(1), 1.0f);
    title.setEllipsize(TextUtils.TruncateAt.END);
    card.addView(title);
  }

  /**
   * Adds the price and, when the compare price is higher, a struck-through old price with a
   * discount badge. A size of 20 or more uses red badge colors.
   */
  private void priceLine(LinearLayout parent, JSONObject p, int size) {
    String priceText = "৳ " + p.optString("price");
    parent.addView(text(priceText, size, 0xff008415, true));
    try {
      // A missing price defaults to "0". A value that is not a plain number throws here and is
      // swallowed below, leaving only the first price line.
      BigDecimal compare = new BigDecimal(p.optString("compare_price", "0"));
      BigDecimal price = new BigDecimal(p.optString("price", "0"));
      if (compare.compareTo(price) > 0 && compare.signum() > 0) {
        LinearLayout line = row();
        TextView compareText = text("৳ " + p.optString("compare_price"), 12, 0xff577067, false);
        compareText.setPaintFlags(compareText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        line.addView(compareText);
        // The discount is (compare - price) * 100 / compare, rounded down. For example, 250 and
        // 200 give 20, while 1000 and 999 give 0, which shows the fallback badge text instead of a
        // percentage.
        int discount = compare.subtract(price).multiply(new BigDecimal(100))
          .divide(compare, 0, RoundingMode.DOWN).intValue();
        TextView badge = text(discount > 0 ? discount + "% ছাড়" : "বিশেষ মূল্য", 11,
          size >= 20 ? 0xffcf2332 : 0xff008415, true);
        badge.setPadding(dp(5), dp(2), dp(5), dp(2));
        badge.setBackground(background(size >= 20 ? 0xffffe7e7 : 0xffe7f9e5, 5));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
        badgeLp.leftMargin = dp(8);
        // At size 12 or smaller, the struck compare price and the badge are stacked under the
        // price. The compare view must leave the row first, because a view can have only one
        // parent.
        if (size <= 12) {
          line.removeView(compareText);
          parent.addView(compareText);
          LinearLayout.LayoutParams stackedBadgeLp = new LinearLayout.LayoutParams(-2, -2);
          stackedBadgeLp.topMargin = dp(3);
          parent.addView(badge, stackedBadgeLp);
        } else {
          line.addView(badge, badgeLp);
          parent.addView(line);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Rebuilds the home screen from the dashboard reply. Each enabled section is added in turn, and
   * the commerce and software sections load their own data.
   */
  private void home() {
    request("dashboard", null, d -> {
      JSONObject nextUser = d.optJSONObject("user");
      // A reply without a user keeps the previous user.
      if (nextUser != null) user = nextUser;
      JSONObject f = d.optJSONObject("features");
      if (f != null) {
        homeAppControls.applied(f);
            // Catalog and chat keep their previous values when the key is absent. Digital,
            // recharge and the notification menu default to on.
            catalog = f.optBoolean("catalog", catalog);
        chatEnabled = f.optBoolean("chat", chatEnabled);
        digitalEnabled = f.optBoolean("digital", true);
        rechargeEnabled = f.optBoolean("recharge", true);
        notificationsEnabled = f.optBoolean("notification_menu", true);
        serverPushReady = f.optBoolean("notifications", false);
            // The server sets the idle timeout, which defaults to 5 minutes, and the idle timer
            // restarts with it.
            api.setInactivityMinutes(f.optInt("inactivity_minutes", 5));
            startIdle();
      }
      // With no features object, banking and software default to on and both finance flags are
      // off.
      bankingEnabled = f == null || f.optBoolean("banking", true);
      JSONObject finance = f == null ? null : f.optJSONObject("finance");
      mobileFinanceEnabled = finance != null && finance.optBoolean("mobile");
      dataFinanceEnabled = finance != null && finance.optBoolean("data");
      homeSoftwareEnabled = f == null || f.optBoolean("software", true);
      // Both snapshots are cleared because the sections are rebuilt below. Without this, unchanged
      // data would be skipped and the new containers would stay empty.
      homeSoftwareSnapshot = "";
      homeCommerceSnapshot = "";
      // This stays null unless the catalog section is built below.
      homeCommerceProducts = null;
      nav(); walletStrip(body);
      if (f != null && !f.optString("home_message").isEmpty()) {
        LinearLayout notice = card(body);
        note(notice, f.optString("home_message"));
      }
      HomeSectionLayout sections = new HomeSectionLayout(this);
      visibleHomeSections = sections;
      body.addView(sections, new LinearLayout.LayoutParams(-1, -2));
      if (digitalEnabled) {
        LinearLayout digital = column();
        sections.addSection(HomeSectionLayout.Section.DIGITAL, digital);
        JSONArray banners = d.optJSONArray("banners");
        JSONArray digitalBanners = new JSONArray();
        if (banners != null) for (int i = 0; i < banners.length(); i++) {
          JSONObject slide = banners.optJSONObject(i);
          // Banners whose route starts with "shop" belong to commerce and are left out here. A
          // banner with no route is kept.
          if (slide != null && !slide.optString("route").startsWith("shop")) {
            digitalBanners.put(slide);
          }
        }
        bannerSectionTitle(digital, "ডিজিটাল সেবা", "সকল সেবা →", () -> {
          query = "";
          open("categories", 0, true);
        });
        homeBanners(digital, digitalBanners);
        LinearLayout serviceGrid = column();
        serviceGrid.setContentDescription("ডিজিটাল সেবার তালিকা");
        digital.addView(serviceGrid, new LinearLayout.LayoutParams(-1, -2));
        // The grid is first drawn with no items and then redrawn when the categories reply
        // arrives.
        categoryGrid(serviceGrid, null, 8, true);
        request("service_categories", null, items -> {
          serviceGrid.removeAllViews();
          categoryGrid(serviceGrid, HomeDigitalSelection.items(items, true), 8, true);
        });
      }
      if (catalog) {
        LinearLayout commerce = column();
        sections.addSection(HomeSectionLayout.Section.COMMERCE, commerce);
        Runnable openCatalog = () -> {
          query = "";
          open("shop", 0, true);
        };
        bannerSectionTitle(commerce, "ই-কমার্স", "সব পণ্য →", openCatalog);
        LinearLayout carouselSlot = column();
        LinearLayout productSlot = column();
        commerce.addView(carouselSlot);
        sectionTitle(commerce, "পণ্যসমূহ", null, null);
        commerce.addView(productSlot, new LinearLayout.LayoutParams(-1, -2));
        homeCommerceProducts = productSlot;
        syncHomeCommerceProducts(productSlot);
        request("shop_banners", null, data -> shopCarousel(carouselSlot, data.optJSONArray("items")));
        sections.addMore(commerce, openCatalog);
      }
      if (homeSoftwareEnabled) homeSoftware(sections);
    });
  }

  private void syncHomeCommerceProducts(LinearLayout container) {
    // This method reads at most once per screen generation. The marker holds the generation whose
    // read is in flight, and -1 when none is.
    int screen = generation;
    if (commerceReadScreen == screen) return;
    commerceReadScreen = screen;
    api.callRead("products&page=1", () -> screen == generation, (data, error, status) -> {
      // Only this read's own marker is cleared, so a read started for a newer generation keeps its
      // marker.
      if (commerceReadScreen == screen) commerceReadScreen = -1;
      // Replies for an earlier generation, failed reads and replies that arrive after the activity
      // closes are all dropped.
      if (screen != generation || isFinishing() || isDestroyed() || error != null) return;
      JSONArray products = data.optJSONArray("items");
      // A missing list is stored as "[]", so a missing list and an empty list count as the same
      // snapshot and do not trigger a redraw.
      String snapshot = products == null ? "[]" : products.toString();
      // When the snapshot is unchanged, the products already shown are kept and nothing is
      // rebuilt.
      if (snapshot.equals(homeCommerceSnapshot)) return;
      homeCommerceSnapshot = snapshot;
      container.removeAllViews();
      if (products == null || products.length() == 0) {
        note(container, "বর্তমানে কোনো প্রকাশিত পণ্য নেই।");
      } else {
        productCards(container, products, 12, false);
      }
    });
  }

  private void homeSoftware(HomeSectionLayout sections) {
    int screen = generation;
    if (softwareReadScreen == screen) return;
    softwareReadScreen = screen;
    api.callRead("software_products&page=1", () -> screen == generation, (data, error, status) -> {
      if (softwareReadScreen == screen) softwareReadScreen = -1;
      if (screen != generation || isFinishing() || isDestroyed() || error != null) return;
      String snapshot = data.toString();
      if (snapshot.equals(homeSoftwareSnapshot)) return;
      homeSoftwareSnapshot = snapshot;
      // A disabled reply removes the software section and stores its snapshot, so an identical
      // reply does not redraw.
      if (!data.optBoolean("enabled")) {
        sections.removeSection(HomeSectionLayout.Section.SOFTWARE);
        return;
      }
      LinearLayout container = column();
      sections.addSection(HomeSectionLayout.Section.SOFTWARE, container);
      bannerSectionTitle(container, "সফটওয়্যার সেবা", "সব সফটওয়্যার →",
        () -> open("software", 0, true));
      softwareBanner(container, data.optJSONArray("banners"));
      JSONArray items = data.optJSONArray("items");
      if (items == null || items.length() == 0) {
        note(container, "বর্তমানে কোনো সক্রিয় সফটওয়্যার নেই।");
        return;
      }
      container.addView(new HomeServiceGrid(this, items, 9,
        item -> productTile(item, true), 3, this::homeSoftwareShortcut),
        new LinearLayout.LayoutParams(-1, -2));
    });
  }

  private View homeSoftwareShortcut(int position) {
    // Position 0 opens the software list. Any other position opens the software cart.
    boolean browse = position == 0;
    String title = browse ? "সব সফটওয়্যার" : "সফটওয়্যার কার্ট";
    Runnable action = browse ? () -> open("software", 0, true) : this::openSoftwareCart;
    LinearLayout card = commerceCard();
    FrameLayout image = productArtworkFrame();
    ImageView icon = new ImageView(this);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    icon.setImageDrawable(new ServiceSymbolDrawable(this, browse ? 0xf109 : 0xf07a));
    icon.setColorFilter(0xff008362);
    image.addView(icon, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
    card.addView(image, new LinearLayout.LayoutParams(-1, dp(120)));
    LinearLayout body = column();
    body.setPadding(dp(3), dp(6), dp(3), dp(3));
    addCommerceCardTitle(body, title);
    View spacer = new View(this);
    body.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));
    Button cta = button(body, browse ? "দেখুন" : "কার্ট খুলুন", action, true);
    cta.setTextSize(11);
    cta.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(42)));
    card.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    card.setOnClickListener(v -> action.run());
    return card;
  }

  private void softwareBanner(LinearLayout parent, JSONArray banners) {
    if (banners == null || banners.length() <= 0) return;
    parent.addView(new NativeBannerSlider(this, banners, images,
      route -> open("software", 0, true), false));
  }

  private void openSoftwareCart() { open("software_cart", 0, true); }

  private void softwareProducts(int page) {
    // Only the first page sets the heading, banners and cart button. Later pages are appended to
    // the same body.
    if (page == 1) heading("সফটওয়্যার সেবা", "");
    request("software_products&page=" + page, null, d -> {
      if (!d.optBoolean("enabled")) {
        note(body, "সফটওয়্যার সেবা বর্তমানে বন্ধ আছে।");
        return;
      }
      if (page == 1) {
        softwareBanner(body, d.optJSONArray("banners"));
        button(body, "সফটওয়্যার কার্ট", this::openSoftwareCart, false);
      }
      productCards(body, d.optJSONArray("items"), 24, true);
      if (d.optBoolean("has_more")) {
        Button more = button(body, "আরও সফটওয়্যার দেখুন", () -> {}, false);
        more.setOnClickListener(v -> {
          // A visible progress bar means a page is still loading. The button is also disabled so
          // each page is requested only once.
          if (progress.getVisibility() == View.VISIBLE) return;
          v.setEnabled(false);
          softwareProducts(page + 1);
        });
      }
    });
  }

  private void softwareProduct(int id) {
    request("software_product&id=" + id, null, d -> {
      JSONObject p = d.optJSONObject("product"); if (p == null) return;
      productOverview(p, true);
      // A successful add opens the software cart.
      Button add = button(productActions, "কার্টে যোগ করুন", () -> request("software_cart_update",
        NativeApi.obj("operation", "add", "product_id", Integer.valueOf(id)), x -> {
          toast("কার্টে যোগ হয়েছে"); openSoftwareCart();
        }), true);
      add.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
      Button cart = button(productActions, "সফটওয়্যার কার্ট", this::openSoftwareCart, false);
      LinearLayout.LayoutParams cartLp = new LinearLayout.LayoutParams(-1, dp(48));
      cartLp.topMargin = dp(4);
      cart.setLayoutParams(cartLp);
      productActions.setVisibility(View.VISIBLE);
    });
  }

  private void softwareCart() {
    heading("সফটওয়্যার কার্ট", "");
    request("software_cart", null, d -> {
      JSONArray items = d.optJSONArray("items");
      if (items == null || items.length() == 0) { note(body, "কার্ট খালি।"); return; }
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i); if (item == null) continue;
        LinearLayout card = card(body);
        card.addView(text(item.optString("name"), 16, 0xff000000, true));
        note(card, "৳ " + item.optString("price"));
        if (!item.optBoolean("available")) {
          note(card, "ডাউনলোডের জন্য পণ্যটি এখন প্রস্তুত নয়।");
        }
        button(card, "সরান", () -> request("software_cart_update",
          NativeApi.obj("operation", "remove", "product_id", Integer.valueOf(item.optInt("id"))),
          x -> open("software_cart", 0, false)), false);
      }
      String key = d.optString("request_key"); String total = d.optString("total");
      LinearLayout summary = card(body);
      note(summary, "মোট ৳ " + total);
      // The pay button appears only when the cart reply carries a non-empty request key.
      if (!key.isEmpty()) button(summary, "পেমেন্ট নিশ্চিত করুন", () ->
        new AlertDialog.Builder(this).setTitle("ওয়ালেট পেমেন্ট")
          .setMessage("ওয়ালেট থেকে ৳ " + total + " পরিশোধ করবেন?")
          .setNegativeButton("ফিরুন", null)
          .setPositiveButton("পরিশোধ করুন", (dialog, which) -> {
            // Payment is ignored while another write is pending, so repeated taps do not start a
            // second checkout.
            if (pendingWrites > 0) return;
            request("software_checkout", NativeApi.obj("request_key", key, "confirm", Boolean.valueOf(true)), paid -> {
              toast("কেনাকাটা সম্পন্ন হয়েছে।");
              String path = paid.optString("download_path");
              // Only a download path of exactly this shape, with a numeric order id, is opened.
              // The cart reopens either way.
              if (path.matches("/user/software/software_downloads\\?order=[0-9]+")) {
                external("https://app.example" + path);
              }
              open("software_cart", 0, false);
            });
          }).show(), true);
    });
  }

  private void categories() {
    heading("সকল সেবা", ""); search(false);
    LinearLayout wrap = column(); body.addView(wrap);
    request("service_categories", null,
      d -> categoryGrid(wrap, d.optJSONArray("items"), 100, false));
  }

}
