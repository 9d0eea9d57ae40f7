package xyz.dalnozo.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	private static final int PICK = 301;
	private static final int PICK_AVATAR = 304;
	private static final int PICK_CAMERA = 303;
	private static final int SAVE = 302;
	private NativeApi api;
	private NativeWizard wizard;
	private final NativeImages images = new NativeImages();
	private final LinkedHashMap<String, LinearLayout> filePreviews = new LinkedHashMap<>();
	private LinearLayout root, header, body, bottom;
	private TextView title;
	private TextView cartBadge;
	private ImageView headerAvatar;
	private ImageButton headerBack;
	private ScrollView scroll;
	private ProgressBar progress;
	private LinearLayout productActions;
	private LinearLayout showcaseHeader;
	private ImageButton showcaseBack;
	private TextView showcaseTitle;
	private LinearLayout stickySearch;
	private View supportBubble;
	private FrameLayout splashOverlay;
	private long splashShownAt;
	private FrameLayout searchAnchor;
	private View searchBox;
	private float refreshDownY;
	private JSONObject user = new JSONObject();
	private String page = "home", query = "", orderFilter = "all";
	private int itemId = 0;
	private int downloadOrder = 0, downloadAttachment = 0;
	/**
	 * Screen token. Async callbacks capture it and drop their result once it has changed, so
	 * bumping it invalidates every request still in flight.
	 */
	private volatile int generation = 0;
	private int pendingReads = 0, pendingWrites = 0;
	private long lastActivitySent = 0;
	private boolean idleLeaving = false;
	private final Handler idleHandler = new Handler(Looper.getMainLooper());
	private final Runnable idleCheck = () -> checkIdle();
	private boolean catalog = true, chatEnabled = false, digitalEnabled = true, rechargeEnabled = true, notificationsEnabled = true;
private final HashMap<Integer, String> categoryNames = new HashMap<>();
	private final LinkedHashMap<String, NativeApi.Upload> attachmentFiles = new LinkedHashMap<>();
	private String activeAttachment = "document";
	private int attachmentScreen = 0;
	private SecureDraftStore secureDrafts;
	private NativeApi.Upload upload;
	private TextView uploadLabel;
	private final int GREEN = 0xff064e3b, INK = 0xff123e30, MUTED = 0xff577067, BG = 0xffedf6f0, ACCENT = 0xff047857;
	private final ArrayDeque<Route> back = new ArrayDeque<>();
	private static final class Route { final String page; final int id; final String query; Route(String p,int i,String q){page=p;id=i;query=q;} }
	private final Handler startupHandler = new Handler(Looper.getMainLooper());
	private final Handler backgroundHandler = new Handler(Looper.getMainLooper());
	private final Runnable backgroundUpdateCheck = new Runnable() {
		@Override public void run() {
			if (isFinishing() || isDestroyed() || !bootstrapped || api == null) return;
			// The update check is deferred while a request shows progress.
			if (progress != null && progress.getVisibility() == View.VISIBLE) {
				backgroundHandler.postDelayed(this, 500); return;
			}
			NativeUpdates.check(MainActivity.this, api, false);
		}
	};
	private long lastCartRefresh = 0;
	private final Runnable chromeRefresh = new Runnable() { @Override public void run() {
		if (isFinishing() || isDestroyed() || !user.has("id") || api == null) return;
		// Waits for outstanding reads and writes, retrying every 500 ms, so the cart poll never
		// competes with user-driven requests.
		if (pendingReads + pendingWrites > 0) {
			backgroundHandler.postDelayed(this, 500); return;
		}
		final int screen = generation;
		if (headerAvatar != null && headerAvatar.isShown() && user.optBoolean("has_photo"))
			api.loadAvatar(headerAvatar, user.optLong("id"));
		// The cart badge refreshes at most once per 30 seconds. A value of 0 means it has never
		// refreshed, so the first call always goes through.
		if (!catalog || (lastCartRefresh != 0 && SystemClock.elapsedRealtime() - lastCartRefresh < 30000)) return;
		api.callRead("cart", () -> screen == generation, (cart, error, unused) -> {
			if (screen != generation || error != null) return;
			lastCartRefresh = SystemClock.elapsedRealtime();
			JSONArray items = cart.optJSONArray("items"); int count = 0;
			if (items != null) for (int i=0;i<items.length();i++) count += items.optJSONObject(i).optInt("quantity");
			// Counts above 99 are shown as "99+" to keep the badge narrow.
			cartBadge.setText(count > 99 ? "99+" : Integer.toString(count));
			cartBadge.setVisibility(View.VISIBLE);
		});
	}};
	private final Handler splashHandler = new Handler(Looper.getMainLooper());
	private boolean initialSplash = true, splashFrameReady = false, splashExitRequested = false, bootstrapped = false, serverPushReady = false; private String registrationChallenge = "", registrationHint = ""; private String pushId, pushBinding; private long pausedAt = 0; private boolean bankingEnabled = true; private boolean homeSoftwareEnabled, dataFinanceEnabled, mobileFinanceEnabled;
	private int softwareReadScreen = -1, commerceReadScreen = -1;
	private HomeSectionLayout visibleHomeSections;
	private LinearLayout homeCommerceProducts;
	private String homeCommerceSnapshot = "", homeSoftwareSnapshot = "";
	private int menuRestoreY = -1;
	private String menuSnapshot = "", serviceSnapshot = "";
	private LinearLayout menuHost;
	private boolean menuSyncBusy, menuSyncActive;
	private final HomeAppControls homeAppControls = new HomeAppControls(() -> api,
		() -> api != null && bootstrapped && user.has("id") && page.equals("home") && pendingReads + pendingWrites == 0,
		() -> generation, this::applyHomeAppControls);
	private final Handler menuSyncHandler = new Handler(Looper.getMainLooper());
	private final Runnable menuSync = new Runnable() { @Override public void run() {
		if (!menuSyncActive) return; syncVisibleMenu();
		menuSyncHandler.postDelayed(this, 15000);
	}};
	private String activeDraftKey; private EditText[] draftFields; private Spinner[] draftSelectors;
	private final Runnable endInitialSplash = () -> {
		if (!isFinishing() && !isDestroyed() && initialSplash && splashFrameReady) {
			hideBrandSplash(); initialSplash = false;
		}
	};
	/**
	 * Removing before posting keeps at most one pending run.
	 */
	private void scheduleChromeRefresh() { backgroundHandler.removeCallbacks(chromeRefresh); backgroundHandler.postDelayed(chromeRefresh, 600); }
	private void scheduleUpdateCheck() { backgroundHandler.removeCallbacks(backgroundUpdateCheck); backgroundHandler.postDelayed(backgroundUpdateCheck, 750); }
	private void applyHomeAppControls(JSONObject data) {
		// A missing "enabled" flag counts as enabled.
		if (data.optBoolean("enabled", true)) {
			open("home", 0, false);
			return;
		}
		// Bumping generation cancels pending callbacks, and clearing menuHost keeps menu sync from
		// redrawing over the maintenance notice.
		generation++; menuHost = null; body.removeAllViews(); bottom.setVisibility(View.GONE);
		heading("\u0985\u09cd\u09af\u09be\u09aa \u09b8\u09be\u09ae\u09df\u09bf\u0995\u09ad\u09be\u09ac\u09c7 \u09ac\u09a8\u09cd\u09a7", data.optString("maintenance_message"));
	}
	private void syncVisibleMenu() {
		if (api == null || !user.has("id") || menuSyncBusy || progress == null || progress.getVisibility() == View.VISIBLE) return;
		if (page.equals("home")) {
			if (homeSoftwareEnabled && visibleHomeSections != null) homeSoftware(visibleHomeSections);
			if (catalog && homeCommerceProducts != null) syncHomeCommerceProducts(homeCommerceProducts);
		}
		final boolean categoriesPage = page.equals("home") || page.equals("categories"), services = page.equals("services");
		if (!categoriesPage && !services) return;
		final int screen = generation; final LinearLayout host = menuHost;
		final String action = categoriesPage ? "service_categories" : "services&page=1&q="+Uri.encode(query)+(itemId>0?"&category_id="+itemId:"");
		menuSyncBusy = true;
		api.call(action, null, null, (data,error,done) -> {
			// The busy flag is cleared before any early return, so a discarded or failed result
			// still lets the next 15-second tick run.
			menuSyncBusy = false; if (!menuSyncActive || screen != generation || error != null) return;
			JSONArray items = page.equals("home") ? HomeDigitalSelection.items(data,true) : data.optJSONArray("items");
			String snapshot = items == null ? "[]" : items.toString();
			// On the services page, banners are part of the snapshot, so a banner change alone
			// also triggers a refresh.
			if (services) snapshot += "|" + (data.optJSONArray("banners") != null ? data.optJSONArray("banners").toString() : "[]");
			// The host must still be the current menuHost. A screen rebuilt since the request
			// started would otherwise get items drawn into a detached container.
			if (categoriesPage && host != null && host == menuHost && !snapshot.equals(menuSnapshot)) {
				// Scroll position is captured before the rebuild and restored after layout, so a
				// silent refresh does not jump to the top.
				int y = scroll.getScrollY(); host.removeAllViews();
				categoryGrid(host, items, 100, page.equals("home"));
				scroll.post(() -> scroll.scrollTo(0,y));
			} else if (services && !snapshot.equals(serviceSnapshot)) {
				View focus = getCurrentFocus();
				// A changed service list is not applied while an EditText has focus, so a rebuild
				// never wipes what the user is typing.
				if (focus instanceof EditText && focus.hasFocus()) return;
				menuRestoreY = scroll.getScrollY();
				refreshCurrentPage();
			}
		});
	}
	/**
	 * Keys include the user id, so one account never restores another's drafts. Without an id, 0
	 * is used.
	 */
	private String draftKey(String name) { return "draft_v1_" + user.optInt("id", 0) + "_" + name; }
	private SecureDraftStore drafts() { if (secureDrafts==null) secureDrafts=new SecureDraftStore(this); return secureDrafts; }
	private boolean saveDraft() {
		if (activeDraftKey==null || draftFields==null) return false;
		JSONObject saved = new JSONObject();
		try {
			JSONArray values=new JSONArray(); for(EditText field:draftFields) values.put(field.getText().toString());
			saved.put("fields",values); JSONArray choices=new JSONArray(); if(draftSelectors!=null) for(Spinner selector:draftSelectors) choices.put(selector.getSelectedItemPosition());
			saved.put("selections",choices); saved.put("saved_at",System.currentTimeMillis());
			return drafts().put(activeDraftKey,saved.toString());
		} catch(JSONException e){ return false; }
	}
	private void clearDraft(){ if(activeDraftKey!=null) drafts().remove(activeDraftKey); activeDraftKey=null; draftFields=null; draftSelectors=null; }
	private void clearLocalCustomerData(){activeDraftKey=null;draftFields=null;draftSelectors=null;(secureDrafts!=null?secureDrafts:drafts()).clearAll();clearAttachments();upload=null;uploadLabel=null;}
	private void attachDraft(String name, LinearLayout panel, EditText[] fields, Spinner... selectors) {
		activeDraftKey=draftKey(name); draftFields=fields; draftSelectors=selectors;
		String encoded=drafts().get(activeDraftKey); if(encoded!=null) try { JSONObject saved=new JSONObject(encoded);
			// A saved draft is discarded and treated as empty when saved_at is missing or
			// non-positive, more than 60 seconds in the future, or older than 30 days (30 × 24 ×
			// 60 × 60 × 1000 = 2,592,000,000 ms). The long literals keep that product from
			// overflowing int.
			long expiry=saved.optLong("saved_at",0L); if(expiry<=0||expiry>System.currentTimeMillis()+60_000||System.currentTimeMillis()-expiry>30L*24L*60L*60L*1000L){drafts().remove(activeDraftKey);saved=new JSONObject();}
			JSONArray values=saved.optJSONArray("fields"); JSONArray choices=saved.optJSONArray("selections");
			// Only as many values are restored as both the saved array and the current form hold,
			// so a changed form layout cannot index out of range.
			if(values!=null) for(int i=0;i<Math.min(values.length(),fields.length);i++) fields[i].setText(values.optString(i));
			// Out-of-range spinner positions are ignored instead of being applied.
			if(choices!=null) for(int i=0;i<Math.min(choices.length(),selectors.length);i++) { int index=choices.optInt(i,0); if(index>=0&&index<selectors[i].getCount()) selectors[i].setSelection(index); }
			note(panel,"\u0986\u0997\u09c7\u09b0 \u0985\u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09ab\u09b0\u09cd\u09ae \u09ab\u09bf\u09b0\u09c7 \u098f\u09b8\u09c7\u099b\u09c7\u0964");
		} catch(JSONException ignored){}
		// The manual save button is omitted for checkout and for any name starting with
		// service_schema.
		if(!name.startsWith("service_schema")&&!name.equals("checkout")) button(panel,"\u0996\u09b8\u09dc\u09be \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u0995\u09b0\u09c1\u09a8",()->toast(saveDraft()?"\u0996\u09b8\u09dc\u09be \u09a8\u09bf\u09b0\u09be\u09aa\u09a6\u09c7 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 \u09b9\u09df\u09c7\u099b\u09c7\u0964":"\u0996\u09b8\u09dc\u09be \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964"),false);
	}
	private boolean canRefreshCurrentPage() { return Arrays.asList("home","categories","services","orders","shop_orders","shop","order","shop_order","profile","recharge","documents","notifications","public_notices","timeline","shop_timeline").contains(page); }
	/**
	 * Cached images are cleared before reopening, so the refresh refetches them.
	 */
	private void refreshCurrentPage() { if (progress != null && progress.getVisibility() == View.VISIBLE) { toast("\u0986\u0997\u09c7\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964"); return; } if (!canRefreshCurrentPage()) { toast("\u098f\u0987 \u09ab\u09b0\u09cd\u09ae\u09c7 \u09a6\u09c7\u0993\u09df\u09be \u09a4\u09a5\u09cd\u09af \u09b9\u09be\u09b0\u09be\u09a8\u09cb \u09a0\u09c7\u0995\u09be\u09a4\u09c7 \u09b8\u09cd\u09ac\u09df\u0982\u0995\u09cd\u09b0\u09bf\u09df \u09b0\u09bf\u09ab\u09cd\u09b0\u09c7\u09b6 \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7\u0964"); return; } images.clear(); open(page, itemId, false); }
	/**
	 * All periodic work stops here, and the draft is saved before the activity leaves the
	 * foreground.
	 */
	@Override protected void onPause() { homeAppControls.stop(); backgroundHandler.removeCallbacks(backgroundUpdateCheck); backgroundHandler.removeCallbacks(chromeRefresh); menuSyncActive=false; menuSyncHandler.removeCallbacks(menuSync); saveDraft(); pausedAt = SystemClock.elapsedRealtime(); super.onPause(); }
	/**
	 * An expired idle session ends the resume early, before any timer or push sync starts. Pages
	 * left paused for at least 60 seconds are reloaded once, and pausedAt is reset so the reload
	 * does not repeat.
	 */
	@Override protected void onResume() { super.onResume(); if (api != null && user.has("id") && api.idleExpired()) { expireIdle(); return; } homeAppControls.start(); if (bootstrapped && api != null) scheduleUpdateCheck(); menuSyncActive=true; menuSyncHandler.removeCallbacks(menuSync); menuSyncHandler.postDelayed(menuSync,15000); if (api != null && user.has("id")) NativePush.sync(this, api); if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt >= 60000 && canRefreshCurrentPage() && api != null && progress != null && progress.getVisibility() != View.VISIBLE) { pausedAt = 0; refreshCurrentPage(); } }
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().setBackgroundDrawableResource(R.drawable.launch_brand);
		showBrandSplash();
		observeFirstBrandFrame();
		if (Build.VERSION.SDK_INT >= 31)
			getSplashScreen().setOnExitAnimationListener(provider -> provider.remove());
		splashOverlay.postOnAnimation(() -> {
		if (isFinishing() || isDestroyed()) return;
		// Session setup runs off the main thread. The activity state is checked again before the
		// result is applied.
		new Thread(() -> {
			NativeApi resumed = NativeApi.shared(MainActivity.this);
			resumed.rememberSession(false);
			resumed.clearSession();
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				api = resumed;
				finishStartup(bundle);
			});
			// Upload temp files older than 24 hours (86,400,000 ms) are deleted after startup has
			// been handed to the UI thread.
			File[] files = getCacheDir().listFiles();
			if (files != null) for (File file : files) {
				if (file.getName().startsWith("native-upload-") && file.lastModified() < System.currentTimeMillis() - 86_400_000L)
					file.delete();
			}
		}, "farhad-startup").start();
		});
	}

	private void observeFirstBrandFrame() {
		View decor = getWindow().getDecorView();
		Runnable observe = () -> {
			// The frame-commit path is used only on API 29+ with hardware acceleration. Its
			// callback is handed to the UI thread with runOnUiThread.
			if (Build.VERSION.SDK_INT >= 29 && decor.isHardwareAccelerated())
				decor.getViewTreeObserver().registerFrameCommitCallback(() -> runOnUiThread(this::onBrandFrameReady));
			else
				decor.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
					private boolean posted;
					@Override public void onDraw() {
						// The listener can fire on every frame, so the flag lets only the first
						// draw through. Removal is posted because removing an OnDrawListener while
						// onDraw is being dispatched throws IllegalStateException.
						if (posted) return;
						posted = true;
						decor.post(() -> {
							if (decor.getViewTreeObserver().isAlive())
								decor.getViewTreeObserver().removeOnDrawListener(this);
							onBrandFrameReady();
						});
					}
				});
		};
		// Frame observers are registered only once the decor view is attached to a window.
		if (decor.isAttachedToWindow()) observe.run();
		else decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View view) {
				view.removeOnAttachStateChangeListener(this);
				observe.run();
			}
			@Override public void onViewDetachedFromWindow(View view) {}
		});
	}

	private void onBrandFrameReady() {
		// Runs once. Later frame signals are ignored.
		if (isFinishing() || isDestroyed() || splashFrameReady) return;
		splashFrameReady = true;
		splashShownAt = SystemClock.elapsedRealtime();
		setTheme(R.style.AppTheme);
		if (Build.VERSION.SDK_INT >= 31) setTranslucent(false);
		if (BuildConfig.DEBUG) Log.i("FarhadUI", "brand_frame_visible");
		// If the splash was asked to close before its first frame drew, it closes now.
		if (splashExitRequested) finishInitialSplash();
	}
}
